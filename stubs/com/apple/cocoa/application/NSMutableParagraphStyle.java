// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSMutableParagraphStyle extends NSParagraphStyle {
    public void setParagraphStyle(NSParagraphStyle style) { alignment = style.alignment; }

    public void setAlignment(int alignment) { this.alignment = alignment; }
}
