// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary {
    private final Map<Object, Object> map = new LinkedHashMap<>();

    public NSDictionary() {
    }

    /** Objects come first, then their keys, paired by index. */
    public NSDictionary(Object[] objects, Object[] keys) {
        for (int i = 0; i < keys.length; i++) map.put(keys[i], objects[i]);
    }

    public NSDictionary(Object object, Object key) { map.put(key, object); }

    NSDictionary(Map<?, ?> contents) { map.putAll(contents); }

    public Object objectForKey(Object key) { return map.get(key); }

    public Enumeration keyEnumerator() { return Collections.enumeration(map.keySet()); }

    public int count() { return map.size(); }

    public String toString() { return map.toString(); }
}
