// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.util.Arrays;
import java.util.List;

public class NSArray {
    private final Object[] objects;

    public NSArray() { this(new Object[0]); }

    public NSArray(Object[] objects) { this.objects = objects.clone(); }

    public NSArray(List<?> objects) { this.objects = objects.toArray(); }

    public int count() { return objects.length; }

    public Object objectAtIndex(int index) { return objects[index]; }

    /**
     * Prints as Java's [a, b], not in Cocoa's parenthesised property-list form.
     */
    public String toString() { return Arrays.toString(objects); }
}
