// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

/**
 * Fires on the main run loop's thread after its delay, once or repeating, unless invalidated.
 * The selector gets the user info as its one argument, or nothing when it takes none.
 */
public class NSTimer {
    private final double interval;
    private final Object target;
    private final NSSelector selector;
    private final Object userInfo;
    private final boolean repeats;
    private volatile boolean valid = true;
    long fireAt;      // System.nanoTime() of the next firing
    long sequence;    // keeps timers due at the same moment in the order they were added

    public NSTimer(double seconds, Object target, NSSelector selector, Object userInfo, boolean repeats) {
        this.interval = seconds;
        this.target = target;
        this.selector = selector;
        this.userInfo = userInfo;
        this.repeats = repeats;
        this.fireAt = System.nanoTime() + nanos(seconds);
    }

    static long nanos(double seconds) { return (long) (Math.max(0, seconds) * 1e9); }

    public void invalidate() { valid = false; }

    public boolean isValid() { return valid; }

    public double timeInterval() { return interval; }

    public Object userInfo() { return userInfo; }

    public boolean repeats() { return repeats; }

    /** Sends the selector now; a non-repeating timer is then done. */
    public void fire() {
        if (!valid) return;
        if (!repeats) valid = false;
        selector.invoke(target, new Object[] {userInfo});
    }
}
