// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSRect;

/** A push button, or (type switch or toggle) one that flips its state when pressed. */
public class NSButton extends NSControl {
    private volatile String title = "";
    private volatile int state;
    private volatile String keyEquivalent = "";
    volatile String type;   // "switch", "toggle" or null, from the nib

    public NSButton() {
    }

    public NSButton(NSRect frame) { super(frame); }

    public String title() { return title; }

    public void setTitle(String title) { this.title = title == null ? "" : title; }

    public void setAttributedTitle(NSAttributedString title) { setTitle(title.string()); }

    public int state() { return state; }

    public void setState(int state) { this.state = state; }

    public String keyEquivalent() { return keyEquivalent; }

    public void setKeyEquivalent(String key) { keyEquivalent = key; }

    /** Flips the state of a switch or toggle, then sends the action. Does nothing when disabled. */
    public void performClick(Object sender) {
        if (!isEnabled()) return;
        if (type != null) setState(state == 0 ? 1 : 0);
        sendActionToTarget(action(), target());
    }

    public void mouseDown(NSEvent event) { performClick(this); }
}
