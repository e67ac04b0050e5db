// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A rectangle in its superview (origin bottom left) with subviews. display() calls drawRect at
 * once; setNeedsDisplay only marks. Mouse and key events it does not handle go to the superview.
 */
public class NSView {
    private volatile NSRect frame;
    private volatile NSView superview;
    private final List<NSView> subviews = new CopyOnWriteArrayList<>();
    private volatile boolean needsDisplay;
    volatile NSWindow hostWindow;   // set on a window's content view
    volatile NSDrawer hostDrawer;   // set on a drawer's content view

    public NSView() { this(new NSRect()); }

    /** Stores the frame without calling setFrame. */
    public NSView(NSRect frame) { this.frame = frame; }

    public NSRect frame() { return frame; }

    public NSRect bounds() { return new NSRect(0, 0, frame.width(), frame.height()); }

    public void setFrame(NSRect frame) { this.frame = frame; }

    public void setFrameOrigin(NSPoint origin) { frame = new NSRect(origin, frame.size()); }

    public void setFrameSize(NSSize size) { frame = new NSRect(frame.origin(), size); }

    public void addSubview(NSView view) {
        view.removeFromSuperview();
        subviews.add(view);
        view.superview = this;
    }

    /** Like addSubview(view): the view goes on top whatever the place asked. */
    public void addSubview(NSView view, int place, NSView relativeTo) { addSubview(view); }

    public void removeFromSuperview() {
        NSView s = superview;
        if (s != null) s.subviews.remove(this);
        superview = null;
    }

    public NSView superview() { return superview; }

    public NSArray subviews() { return new NSArray(subviews); }

    List<NSView> subviewList() { return subviews; }

    public NSWindow window() {
        NSView v = this;
        while (v.superview != null) v = v.superview;
        if (v.hostWindow != null) return v.hostWindow;
        return v.hostDrawer != null ? v.hostDrawer.parentWindow() : null;
    }

    /** With a null view, p is a window point, returned in this view's coordinates. */
    public NSPoint convertPointFromView(NSPoint p, NSView view) {
        NSPoint w = view == null ? p : view.toWindow(p);
        NSPoint o = toWindow(new NSPoint(0, 0));
        return new NSPoint(w.x() - o.x(), w.y() - o.y());
    }

    /** A point of this view in its window's coordinates. */
    NSPoint toWindow(NSPoint p) {
        float x = p.x(), y = p.y();
        for (NSView v = this; v != null; v = v.superview) {
            x += v.frame.x();
            y += v.frame.y();
        }
        return new NSPoint(x, y);
    }

    public void display() {
        needsDisplay = false;
        drawRect(bounds());
    }

    public void displayRect(NSRect rect) { drawRect(rect); }

    public void setNeedsDisplay(boolean flag) { needsDisplay = flag; }

    public void setNeedsDisplay(NSRect rect) { needsDisplay = true; }

    public boolean needsDisplay() { return needsDisplay; }

    public boolean isOpaque() { return false; }

    public boolean acceptsFirstResponder() { return false; }

    public void drawRect(NSRect rect) {
    }

    public void mouseDown(NSEvent event) {
        NSView s = superview;
        if (s != null) s.mouseDown(event);
    }

    public void rightMouseDown(NSEvent event) {
        NSView s = superview;
        if (s != null) s.rightMouseDown(event);
    }

    public void keyDown(NSEvent event) {
        NSView s = superview;
        if (s != null) s.keyDown(event);
    }
}
