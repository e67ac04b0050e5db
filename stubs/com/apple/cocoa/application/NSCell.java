// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/**
 * Keeps only a string value and a state; draws nothing.
 */
public class NSCell {
    public static final int OffState = 0;
    public static final int OnState = 1;

    private String stringValue = "";
    private int state;

    public NSCell() {
    }

    public NSCell(String stringValue) { this.stringValue = stringValue; }

    public String stringValue() { return stringValue; }

    public void setStringValue(String value) { stringValue = value == null ? "" : value; }

    public int state() { return state; }

    public void setState(int state) { this.state = state; }
}
