// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSColorWell extends NSControl {
    private volatile NSColor color = NSColor.whiteColor();

    public NSColor color() { return color; }

    public void setColor(NSColor color) { this.color = color; }
}
