// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSGraphicsContext {
    private static final NSGraphicsContext CURRENT = new NSGraphicsContext();

    public static NSGraphicsContext currentContext() { return CURRENT; }

    public void saveGraphicsState() {
    }

    public void restoreGraphicsState() {
    }
}
