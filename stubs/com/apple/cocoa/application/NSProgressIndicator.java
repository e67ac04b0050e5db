// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSProgressIndicator extends NSView {
    private volatile boolean animating;

    public void setUsesThreadedAnimation(boolean flag) {
    }

    public void startAnimation(Object sender) { animating = true; }

    public void stopAnimation(Object sender) { animating = false; }

    boolean isAnimating() { return animating; }
}
