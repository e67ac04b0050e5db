// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/** A content view shown with its parent window while open. */
public class NSDrawer {
    private volatile NSView contentView;
    private volatile NSWindow parentWindow;
    private volatile boolean open;

    public NSView contentView() { return contentView; }

    public void setContentView(NSView view) {
        NSView old = contentView;
        if (old != null) old.hostDrawer = null;
        view.removeFromSuperview();
        view.hostWindow = null;
        view.hostDrawer = this;
        contentView = view;
    }

    public NSWindow parentWindow() { return parentWindow; }

    public void setParentWindow(NSWindow window) {
        if (parentWindow != null) parentWindow.drawers.remove(this);
        parentWindow = window;
        if (window != null) window.drawers.add(this);
    }

    /**
     * Only sets the flag, whereas Cocoa slides the drawer out beside its parent window.
     */
    public void open() { open = true; }

    public void close() { open = false; }

    public void toggle(Object sender) { open = !open; }

    public boolean isOpen() { return open; }
}
