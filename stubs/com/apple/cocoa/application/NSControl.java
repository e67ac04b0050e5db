// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

/** A view with a value, a target and an action. It keeps the mouse clicks it gets. */
public class NSControl extends NSView {
    private volatile Object target;
    private volatile NSSelector action;
    private volatile boolean enabled = true;
    private volatile String stringValue = "";

    public NSControl() {
    }

    public NSControl(NSRect frame) { super(frame); }

    public Object target() { return target; }

    public void setTarget(Object target) { this.target = target; }

    public NSSelector action() { return action; }

    public void setAction(NSSelector action) { this.action = action; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean flag) { enabled = flag; }

    public String stringValue() { return stringValue; }

    public void setStringValue(String value) { stringValue = value == null ? "" : value; }

    public void setAttributedStringValue(NSAttributedString value) { setStringValue(value.string()); }

    public int intValue() { return (int) doubleValue(); }

    public void setIntValue(int value) { setStringValue(Integer.toString(value)); }

    public float floatValue() { return (float) doubleValue(); }

    public void setFloatValue(float value) { setStringValue(Float.toString(value)); }

    public double doubleValue() {
        try {
            return Double.parseDouble(stringValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setDoubleValue(double value) { setStringValue(Double.toString(value)); }

    /** Sends the action to the target (or along the responder chain when there is none). */
    public boolean sendActionToTarget(NSSelector action, Object target) {
        return HostConsole.sendAction(action, target, this);
    }

    public void mouseDown(NSEvent event) {
    }
}
