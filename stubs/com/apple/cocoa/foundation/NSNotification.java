// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

public class NSNotification {
    private final String name;
    private final Object object;

    public NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String name() { return name; }

    public Object object() { return object; }
}
