// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

/** A text field or label. One that is not selectable passes mouse clicks to its superview. */
public class NSTextField extends NSControl {
    private volatile boolean editable = true;
    private volatile boolean selectable = true;
    private volatile boolean bordered = true;
    private volatile boolean drawsBackground = true;
    private volatile NSColor textColor = NSColor.blackColor();
    private volatile Object delegate;

    public NSTextField() {
    }

    public NSTextField(NSRect frame) { super(frame); }

    /**
     * Does nothing in this stub, unlike Cocoa, where selectText selects all of the field's text if
     * the field is selectable.
     */
    public void selectText(Object sender) {
    }

    public boolean isEditable() { return editable; }

    public void setEditable(boolean flag) {
        editable = flag;
        if (flag) selectable = true;
    }

    public boolean isSelectable() { return selectable; }

    public void setSelectable(boolean flag) {
        selectable = flag;
        if (!flag) editable = false;
    }

    public void setBordered(boolean flag) { bordered = flag; }

    public void setDrawsBackground(boolean flag) { drawsBackground = flag; }

    public NSColor textColor() { return textColor; }

    public void setTextColor(NSColor color) { textColor = color; }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public void mouseDown(NSEvent event) {
        if (!selectable) {
            NSView s = superview();
            if (s != null) s.mouseDown(event);
        }
    }
}
