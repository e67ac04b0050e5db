// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of titled items with at most one selected. */
public class NSPopUpButton extends NSButton {
    private final List<NSMenuItem> items = new CopyOnWriteArrayList<>();
    private volatile int selected = -1;

    /** Appends an item; one of the same title goes first, and the first item added is selected. */
    public synchronized void addItem(String title) {
        int old = indexOfItemWithTitle(title);
        if (old >= 0) {
            items.remove(old);
            if (selected == old) selected = -1;
            else if (selected > old) selected--;
        }
        items.add(new NSMenuItem(title, null, ""));
        if (items.size() == 1) selected = 0;
    }

    public int numberOfItems() { return items.size(); }

    public NSMenuItem itemAtIndex(int index) { return items.get(index); }

    public int indexOfItemWithTitle(String title) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).title().equals(title)) return i;
        return -1;
    }

    /** An unknown or null title leaves nothing selected. */
    public void selectItemWithTitle(String title) { selected = indexOfItemWithTitle(title); }

    public void selectItemAtIndex(int index) { selected = index >= 0 && index < items.size() ? index : -1; }

    public NSMenuItem selectedItem() {
        int i = selected;
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    public int indexOfSelectedItem() { return selectedItem() == null ? -1 : selected; }

    public String titleOfSelectedItem() {
        NSMenuItem item = selectedItem();
        return item == null ? null : item.title();
    }

    List<NSMenuItem> itemList() { return items; }

    public void mouseDown(NSEvent event) {
    }
}
