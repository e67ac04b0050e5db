// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSFont {
    private final String name;
    private final float size;

    private NSFont(String name, float size) { this.name = name; this.size = size; }

    public static NSFont systemFontOfSize(float size) { return new NSFont("System", size); }

    public String fontName() { return name; }

    public float pointSize() { return size; }
}
