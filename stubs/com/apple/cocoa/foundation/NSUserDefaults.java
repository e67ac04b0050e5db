// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One shared store of strings, kept in user.home/Library/Preferences/standardUserDefaults.properties
 * and written through on every change. Registered defaults are in-memory fallbacks only.
 */
public class NSUserDefaults {
    private static NSUserDefaults standard;

    private final File file;
    private final Properties values = new Properties();
    private final Map<Object, Object> registered = new LinkedHashMap<>();

    private NSUserDefaults(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    /**
     * One file under the home directory serves every program, unlike Cocoa, which keeps a separate
     * defaults domain for each application.
     */
    public static synchronized NSUserDefaults standardUserDefaults() {
        if (standard == null) {
            standard = new NSUserDefaults(new File(System.getProperty("user.home"),
                    "Library/Preferences/standardUserDefaults.properties"));
        }
        return standard;
    }

    public synchronized void registerDefaults(NSDictionary defaults) {
        for (java.util.Enumeration e = defaults.keyEnumerator(); e.hasMoreElements();) {
            Object key = e.nextElement();
            registered.put(key, defaults.objectForKey(key));
        }
    }

    public synchronized Object objectForKey(String key) {
        Object v = values.getProperty(key);
        return v != null ? v : registered.get(key);
    }

    public String stringForKey(String key) {
        Object v = objectForKey(key);
        return v == null ? null : v.toString();
    }

    public int integerForKey(String key) { return (int) longForKey(key); }

    public long longForKey(String key) {
        String s = stringForKey(key);
        if (s == null) return 0;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return (long) floatForKey(key);
        }
    }

    public float floatForKey(String key) {
        String s = stringForKey(key);
        try {
            return s == null ? 0 : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean booleanForKey(String key) {
        String s = stringForKey(key);
        if (s == null) return false;
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || floatForKey(key) != 0;
    }

    /**
     * Only value.toString() is kept, so objectForKey gives back a String, unlike Cocoa, which
     * keeps numbers, dates, arrays and dictionaries as themselves.
     */
    public synchronized void setObjectForKey(Object value, String key) {
        if (value == null) values.remove(key);
        else values.setProperty(key, value.toString());
        save();
    }

    public void setIntegerForKey(int value, String key) { setObjectForKey(Integer.toString(value), key); }

    public void setLongForKey(long value, String key) { setObjectForKey(Long.toString(value), key); }

    public void setFloatForKey(float value, String key) { setObjectForKey(Float.toString(value), key); }

    public void setBooleanForKey(boolean value, String key) { setObjectForKey(Boolean.toString(value), key); }

    public synchronized void removeObjectForKey(String key) {
        values.remove(key);
        save();
    }

    /** Every key, set or registered, with its current value. */
    public synchronized NSDictionary dictionaryRepresentation() {
        Map<Object, Object> all = new LinkedHashMap<>(registered);
        all.putAll(values);
        return new NSDictionary(all);
    }

    /**
     * Does nothing and returns true, as every setter has already written the file; Cocoa's
     * synchronize writes pending changes.
     */
    public boolean synchronize() { return true; }

    private void save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
