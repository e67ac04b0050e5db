// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

public class NSMenuItem {
    private volatile String title = "";
    private volatile NSSelector action;
    private volatile Object target;
    private volatile String keyEquivalent = "";
    private volatile int state;
    private volatile boolean enabled = true;
    private volatile NSMenu submenu;
    volatile NSMenu menu;

    public NSMenuItem() {
    }

    public NSMenuItem(String title, NSSelector action, String keyEquivalent) {
        setTitle(title);
        this.action = action;
        this.keyEquivalent = keyEquivalent;
    }

    public String title() { return title; }

    /**
     * A null title becomes an empty string in this stub, unlike AppKit, which throws on a nil
     * title.
     */
    public void setTitle(String title) { this.title = title == null ? "" : title; }

    public NSSelector action() { return action; }

    public void setAction(NSSelector action) { this.action = action; }

    public Object target() { return target; }

    public void setTarget(Object target) { this.target = target; }

    public String keyEquivalent() { return keyEquivalent; }

    public void setKeyEquivalent(String key) { keyEquivalent = key; }

    public int state() { return state; }

    public void setState(int state) { this.state = state; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean flag) { enabled = flag; }

    public NSMenu menu() { return menu; }

    public NSMenu submenu() { return submenu; }

    public boolean hasSubmenu() { return submenu != null; }

    public void setSubmenu(NSMenu submenu) { this.submenu = submenu; }

    public String toString() { return title; }
}
