// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSMenu {
    private volatile String title;
    private final List<NSMenuItem> items = new CopyOnWriteArrayList<>();

    public NSMenu() { this(""); }

    public NSMenu(String title) { this.title = title; }

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    /** Appends a new item; with no target its action goes along the responder chain. */
    public NSMenuItem addItem(String title, NSSelector action, String keyEquivalent) {
        NSMenuItem item = new NSMenuItem(title, action, keyEquivalent);
        addItem(item);
        return item;
    }

    public void addItem(NSMenuItem item) { insertItemAtIndex(item, items.size()); }

    /**
     * No check that the item already sits in another menu, which Cocoa raises on; here its menu
     * link is simply replaced.
     */
    public void insertItemAtIndex(NSMenuItem item, int index) {
        items.add(index, item);
        item.menu = this;
    }

    public void removeItem(NSMenuItem item) {
        if (items.remove(item)) item.menu = null;
    }

    public void removeItemAtIndex(int index) { items.remove(index).menu = null; }

    public int numberOfItems() { return items.size(); }

    public NSMenuItem itemAtIndex(int index) { return items.get(index); }

    public int indexOfItem(NSMenuItem item) { return items.indexOf(item); }

    public NSMenuItem itemWithTitle(String title) {
        for (NSMenuItem item : items) if (item.title().equals(title)) return item;
        return null;
    }

    public NSArray itemArray() { return new NSArray(items); }

    List<NSMenuItem> itemList() { return items; }
}
