// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSImageView extends NSControl {
    private volatile NSImage image;

    public NSImage image() { return image; }

    public void setImage(NSImage image) { this.image = image; }
}
