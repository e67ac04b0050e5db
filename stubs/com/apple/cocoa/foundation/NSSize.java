// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

public class NSSize {
    private final float width, height;

    public NSSize() { this(0, 0); }

    public NSSize(float width, float height) { this.width = width; this.height = height; }

    public float width() { return width; }

    public float height() { return height; }

    public boolean equals(Object o) {
        return o instanceof NSSize && ((NSSize) o).width == width && ((NSSize) o).height == height;
    }

    public int hashCode() { return Float.hashCode(width) * 31 + Float.hashCode(height); }

    public String toString() { return "{" + NSRect.num(width) + ", " + NSRect.num(height) + "}"; }
}
