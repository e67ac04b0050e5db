// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSTextFieldCell extends NSCell {
    private NSColor backgroundColor;
    private boolean drawsBackground;

    public NSColor backgroundColor() { return backgroundColor; }

    public void setBackgroundColor(NSColor color) { backgroundColor = color; }

    public boolean drawsBackground() { return drawsBackground; }

    public void setDrawsBackground(boolean flag) { drawsBackground = flag; }
}
