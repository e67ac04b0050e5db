// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSParagraphStyle {
    int alignment;

    public static NSParagraphStyle defaultParagraphStyle() { return new NSParagraphStyle(); }

    public int alignment() { return alignment; }
}
