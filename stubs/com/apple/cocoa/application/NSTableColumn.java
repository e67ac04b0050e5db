// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

public class NSTableColumn {
    private volatile Object identifier;
    private final NSCell headerCell = new NSCell();

    public NSTableColumn() {
    }

    public NSTableColumn(Object identifier) {
        this.identifier = identifier;
        headerCell.setStringValue(String.valueOf(identifier));
    }

    public Object identifier() { return identifier; }

    public void setIdentifier(Object identifier) { this.identifier = identifier; }

    public NSCell headerCell() { return headerCell; }

    public String toString() { return String.valueOf(identifier); }
}
