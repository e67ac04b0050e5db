// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;

/** A mouse or key event as the console makes it. */
public class NSEvent {
    public static final int ShiftKeyMask = 1 << 17;
    public static final int ControlKeyMask = 1 << 18;
    public static final int AlternateKeyMask = 1 << 19;
    public static final int CommandKeyMask = 1 << 20;

    private final NSPoint location;
    private final int modifierFlags;
    private final String characters;

    public NSEvent(NSPoint locationInWindow, int modifierFlags, String characters) {
        this.location = locationInWindow;
        this.modifierFlags = modifierFlags;
        this.characters = characters;
    }

    public int modifierFlags() { return modifierFlags; }

    public NSPoint locationInWindow() { return location; }

    public String characters() { return characters; }
}
