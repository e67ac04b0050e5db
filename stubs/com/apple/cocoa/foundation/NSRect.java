// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSRect {
    private final float x, y, width, height;

    public NSRect() { this(0, 0, 0, 0); }

    public NSRect(float x, float y, float width, float height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public NSRect(NSPoint origin, NSSize size) { this(origin.x(), origin.y(), size.width(), size.height()); }

    public float x() { return x; }
    public float y() { return y; }
    public float width() { return width; }
    public float height() { return height; }
    public NSPoint origin() { return new NSPoint(x, y); }
    public NSSize size() { return new NSSize(width, height); }
    public float minX() { return x; }
    public float minY() { return y; }
    public float midX() { return x + width / 2; }
    public float midY() { return y + height / 2; }
    public float maxX() { return x + width; }
    public float maxY() { return y + height; }

    public boolean isEmpty() { return width <= 0 || height <= 0; }

    public boolean intersectsRect(NSRect r) {
        return !isEmpty() && !r.isEmpty()
                && x < r.maxX() && r.x < maxX() && y < r.maxY() && r.y < maxY();
    }

    /** AppKit's mouse-in-rect rule: in an unflipped view the bottom edge is out and the top edge in. */
    public boolean containsPoint(NSPoint p, boolean flipped) {
        if (p.x() < x || p.x() >= maxX()) return false;
        return flipped ? (p.y() >= y && p.y() < maxY()) : (p.y() > y && p.y() <= maxY());
    }

    public NSRect rectByOffsettingRect(float dx, float dy) { return new NSRect(x + dx, y + dy, width, height); }

    public boolean equals(Object o) {
        if (!(o instanceof NSRect)) return false;
        NSRect r = (NSRect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public int hashCode() { return origin().hashCode() * 31 + size().hashCode(); }

    public String toString() { return "{" + origin() + ", " + size() + "}"; }

    private static final Pattern NUMBER = Pattern.compile("-?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?");

    /** Reads the "{{x, y}, {w, h}}" form back; null or anything unreadable gives the zero rect. */
    public static NSRect fromString(String s) {
        if (s == null) return new NSRect();
        Matcher m = NUMBER.matcher(s);
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) {
            if (!m.find()) return new NSRect();
            v[i] = Float.parseFloat(m.group());
        }
        return new NSRect(v[0], v[1], v[2], v[3]);
    }

    static String num(float f) {
        return f == (long) f ? Long.toString((long) f) : Float.toString(f);
    }
}
