// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A window: its content view fills the whole frame (no title bar). All windows are kept in the
 * order they were last brought to the front; one visible window is the key window. The delegate
 * gets windowDidBecomeKey, windowShouldClose and windowWillClose where it has them.
 */
public class NSWindow {
    private static final List<NSWindow> ORDER = new ArrayList<>();
    private static NSWindow key;

    private volatile String title = "";
    private volatile NSRect frame = new NSRect();
    private volatile NSView contentView;
    private volatile Object delegate;
    private volatile boolean visible;
    final List<NSDrawer> drawers = new CopyOnWriteArrayList<>();

    public NSWindow() { setContentView(new NSView()); }

    public String title() { return title; }

    public void setTitle(String title) { this.title = title == null ? "" : title; }

    public NSRect frame() { return frame; }

    public void setFrame(NSRect frame, boolean display) {
        this.frame = frame;
        contentView.setFrame(new NSRect(0, 0, frame.width(), frame.height()));
    }

    public void setContentSize(NSSize size) { setFrame(new NSRect(frame.origin(), size), true); }

    public NSView contentView() { return contentView; }

    public void setContentView(NSView view) {
        NSView old = contentView;
        if (old != null) old.hostWindow = null;
        view.removeFromSuperview();
        view.hostDrawer = null;
        view.hostWindow = this;
        view.setFrame(new NSRect(0, 0, frame.width(), frame.height()));
        contentView = view;
    }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public boolean isVisible() { return visible; }

    public boolean isKeyWindow() { return keyWindow() == this; }

    public void makeKeyAndOrderFront(Object sender) {
        NSWindow before;
        synchronized (NSWindow.class) {
            visible = true;
            ORDER.remove(this);
            ORDER.add(this);
            before = key;
            key = this;
        }
        if (before != this) tellDelegate("windowDidBecomeKey", new NSNotification("NSWindowDidBecomeKeyNotification", this));
    }

    /** Closes only if the delegate's windowShouldClose (where it has one) says yes. */
    public void performClose(Object sender) {
        if (Boolean.FALSE.equals(tellDelegate("windowShouldClose", this))) return;
        close();
    }

    /** Tells the delegate, hides the window and makes the last other visible window key. */
    public void close() {
        if (!visible) return;
        tellDelegate("windowWillClose", new NSNotification("NSWindowWillCloseNotification", this));
        NSWindow newKey = null;
        synchronized (NSWindow.class) {
            visible = false;
            if (key == this) {
                key = null;
                for (NSWindow w : ORDER) if (w.visible) key = w;
                newKey = key;
            }
        }
        if (newKey != null) newKey.tellDelegate("windowDidBecomeKey", new NSNotification("NSWindowDidBecomeKeyNotification", newKey));
    }

    public void keyDown(NSEvent event) {
    }

    public String toString() { return "window \"" + title + "\""; }

    /** The delegate's one-argument method of that name, or null where it has none. */
    private Object tellDelegate(String method, Object argument) {
        Object d = delegate;
        NSSelector s = new NSSelector(method, new Class[1]);
        return d != null && s.implementedByObject(d) ? s.invoke(d, new Object[] {argument}) : null;
    }

    static synchronized NSWindow keyWindow() { return key != null && key.visible ? key : null; }

    /** The visible windows, the key window first, then the others from the front. */
    static synchronized List<NSWindow> visibleWindows() {
        List<NSWindow> list = new ArrayList<>();
        for (int i = ORDER.size() - 1; i >= 0; i--) if (ORDER.get(i).visible) list.add(ORDER.get(i));
        NSWindow k = keyWindow();
        if (k != null) {
            list.remove(k);
            list.add(0, k);
        }
        return list;
    }
}
