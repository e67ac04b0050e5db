// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/** Real shapes on java.awt.geom. fill() is recorded for the console's look; nothing else draws. */
public class NSBezierPath {
    private final Path2D.Float path = new Path2D.Float();

    public void moveToPoint(NSPoint p) { path.moveTo(p.x(), p.y()); }

    public void lineToPoint(NSPoint p) { path.lineTo(p.x(), p.y()); }

    public void closePath() { path.closePath(); }

    public NSRect bounds() {
        if (path.getCurrentPoint() == null) return new NSRect();
        Rectangle2D b = path.getBounds2D();
        return new NSRect((float) b.getX(), (float) b.getY(), (float) b.getWidth(), (float) b.getHeight());
    }

    public boolean containsPoint(NSPoint p) { return path.contains(p.x(), p.y()); }

    public void fill() { HostConsole.recordShape(bounds()); }

    public void stroke() {
    }

    public void setClip() {
    }

    /**
     * The width is dropped in this stub; in Cocoa it sets the line width that later stroke calls
     * use.
     */
    public void setLineWidth(float width) {
    }

    public void setLineJoinStyle(int style) {
    }

    public static void fillRect(NSRect rect) {
    }

    public static void strokeRect(NSRect rect) {
    }

    public static void strokeLineFromPoint(NSPoint from, NSPoint to) {
    }
}
