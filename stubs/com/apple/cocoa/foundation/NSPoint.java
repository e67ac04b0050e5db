// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

public class NSPoint {
    private final float x, y;

    public NSPoint() { this(0, 0); }

    public NSPoint(float x, float y) { this.x = x; this.y = y; }

    public float x() { return x; }

    public float y() { return y; }

    public boolean equals(Object o) {
        return o instanceof NSPoint && ((NSPoint) o).x == x && ((NSPoint) o).y == y;
    }

    public int hashCode() { return Float.hashCode(x) * 31 + Float.hashCode(y); }

    public String toString() { return "{" + NSRect.num(x) + ", " + NSRect.num(y) + "}"; }
}
