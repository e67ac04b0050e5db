// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the host's plain-text nibs (shared/HOST.md): one object a line, "name Class key=value ...".
 * It creates the objects, sets the outlets, places views and menu items, and sends awakeFromNib to
 * every created object that has it, the owner last. It also keeps every loaded object's console
 * name.
 */
final class NibLoader {
    private NibLoader() {
    }

    /** A loaded object and its console name. */
    private static final class Entry {
        final String name, nib;
        final Object object;

        Entry(String name, String nib, Object object) { this.name = name; this.nib = nib; this.object = object; }
    }

    private static final List<Entry> LOADED = new ArrayList<>();
    private static final Map<Object, String> NAMES = new IdentityHashMap<>();

    /** One line of a nib. */
    private static final class Line {
        final int number;
        final String name, className;
        final Map<String, String> keys = new LinkedHashMap<>();
        Object object;

        Line(int number, String name, String className) { this.number = number; this.name = name; this.className = className; }
    }

    static boolean load(String nib, Object owner) {
        // Unlike Cocoa, which unarchives compiled nib files, this stub reads each nib as lines of
        // plain text from the bundle's Resources folder.
        File file = new File(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/" + nib + ".nib");
        List<String> text;
        try {
            text = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("nib " + nib + ": cannot read " + file);
            return false;
        }
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < text.size(); i++) {
            List<String> tokens = tokens(text.get(i));
            if (tokens.isEmpty()) continue;
            if (tokens.size() < 2) {
                warn(nib, i + 1, "a line needs a name and a class");
                continue;
            }
            Line line = new Line(i + 1, tokens.get(0), tokens.get(1));
            for (String t : tokens.subList(2, tokens.size())) {
                int eq = t.indexOf('=');
                line.keys.put(eq < 0 ? t : t.substring(0, eq), eq < 0 ? null : t.substring(eq + 1));
            }
            lines.add(line);
        }

        // 1: create every object, so that any line may refer to any other
        Map<String, Object> named = new LinkedHashMap<>();
        for (Line line : lines) {
            try {
                line.object = create(line.className);
            } catch (Exception e) {
                warn(nib, line.number, "cannot create " + line.className + ": " + e);
                continue;
            }
            String name = consoleName(line.name);
            named.put(name, line.object);
            synchronized (LOADED) {
                LOADED.add(new Entry(name, nib, line.object));
                NAMES.put(line.object, name);
            }
        }
        // 2: outlets and keys, in line order
        for (Line line : lines) {
            if (line.object == null) continue;
            int dot = line.name.indexOf('.');
            if (dot > 0) {
                Object target = reference(line.name.substring(0, dot), named, owner);
                if (target == null) warn(nib, line.number, "no object " + line.name.substring(0, dot));
                else setOutlet(nib, line.number, target, line.name.substring(dot + 1), line.object);
            }
            try {
                apply(nib, line, named, owner);
            } catch (RuntimeException e) {
                warn(nib, line.number, e.toString());
            }
        }
        // 3: awakeFromNib, the owner last
        List<Object> awake = new ArrayList<>();
        for (Line line : lines) if (line.object != null) awake.add(line.object);
        if (owner != null && !awake.contains(owner)) awake.add(owner);
        for (Object o : awake) {
            Method m = method(o.getClass(), "awakeFromNib");
            if (m == null) continue;
            try {
                m.setAccessible(true);
                m.invoke(o);
            } catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println("nib " + nib + ": awakeFromNib of " + o.getClass().getName() + " failed: " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                System.out.println("nib " + nib + ": " + e);
            }
        }
        return true;
    }

    /** Splits a line into words; double quotes keep spaces; # starts a comment. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (quoted) {
                if (c == '"') quoted = false;
                else word.append(c);
            } else if (c == '#') {
                break;
            } else if (c == '"') {
                if (word == null) word = new StringBuilder();
                quoted = true;
            } else if (Character.isWhitespace(c)) {
                if (word != null) out.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) out.add(word.toString());
        return out;
    }

    private static String consoleName(String name) {
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(dot + 1) : name;
    }

    private static Object create(String className) throws Exception {
        ClassLoader loader = NibLoader.class.getClassLoader();
        Class<?> c;
        try {
            c = Class.forName("com.apple.cocoa.application." + className, true, loader);
        } catch (ClassNotFoundException e) {
            c = Class.forName(className, true, loader);
        }
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    private static Object reference(String name, Map<String, Object> named, Object owner) {
        return "Owner".equals(name) ? owner : named.get(name);
    }

    private static void setOutlet(String nib, int number, Object target, String field, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                warn(nib, number, "cannot set " + target.getClass().getName() + "." + field + ": " + e);
                return;
            }
        }
        warn(nib, number, "no field " + field + " in " + target.getClass().getName());
    }

    /** A method of that name without parameters, of any access, in the class or a superclass. */
    private static Method method(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static void apply(String nib, Line line, Map<String, Object> named, Object owner) {
        Object o = line.object;
        Map<String, String> k = line.keys;
        for (String key : k.keySet()) {
            if (!KEYS.contains(key)) warn(nib, line.number, "unknown key " + key);
        }
        String v;
        if ((v = k.get("title")) != null) {
            if (o instanceof NSWindow) ((NSWindow) o).setTitle(v);
            else if (o instanceof NSPopUpButton) warn(nib, line.number, "a popup's title is its selected item");
            else if (o instanceof NSButton) ((NSButton) o).setTitle(v);
            else if (o instanceof NSMenuItem) ((NSMenuItem) o).setTitle(v);
            else if (o instanceof NSControl) ((NSControl) o).setStringValue(v);
            else warn(nib, line.number, "title= does not fit " + line.className);
        }
        if ((v = k.get("frame")) != null) {
            NSRect r = rect(v);
            if (o instanceof NSWindow) ((NSWindow) o).setFrame(r, false);
            else if (o instanceof NSView) ((NSView) o).setFrame(r);
            else if (o instanceof NSDrawer) drawerContent((NSDrawer) o).setFrame(new NSRect(0, 0, r.width(), r.height()));
            else warn(nib, line.number, "frame= does not fit " + line.className);
        }
        if ((v = k.get("items")) != null) {
            for (String item : v.split("\\|")) {
                if (o instanceof NSPopUpButton) ((NSPopUpButton) o).addItem(item);
                else if (o instanceof NSMatrix) ((NSMatrix) o).rows.add(item);
            }
            if (!(o instanceof NSPopUpButton) && !(o instanceof NSMatrix)) warn(nib, line.number, "items= does not fit " + line.className);
        }
        if ((v = k.get("columns")) != null) {
            for (String c : v.split("\\|")) ((NSTableView) o).addTableColumn(new NSTableColumn(c));
        }
        if ((v = k.get("value")) != null) {
            if (o instanceof NSTextView) ((NSTextView) o).setString(v);
            else ((NSControl) o).setStringValue(v);
        }
        if ((v = k.get("min")) != null) ((NSSlider) o).setMinValue(Double.parseDouble(v));
        if ((v = k.get("max")) != null) ((NSSlider) o).setMaxValue(Double.parseDouble(v));
        if ((v = k.get("select")) != null) {
            if (o instanceof NSPopUpButton) ((NSPopUpButton) o).selectItemWithTitle(v);
            else if (o instanceof NSMatrix) ((NSMatrix) o).selectCellAtLocation(row((NSMatrix) o, v), 0);
            else warn(nib, line.number, "select= does not fit " + line.className);
        }
        if ((v = k.get("state")) != null) {
            if (o instanceof NSMenuItem) ((NSMenuItem) o).setState(Integer.parseInt(v));
            else ((NSButton) o).setState(Integer.parseInt(v));
        }
        if ((v = k.get("color")) != null) {
            if (o instanceof NSTextField) ((NSTextField) o).setTextColor(color(v));
            else ((NSColorWell) o).setColor(color(v));
        }
        if ((v = k.get("type")) != null) ((NSButton) o).type = v;
        if ("0".equals(k.get("enabled"))) {
            if (o instanceof NSMenuItem) ((NSMenuItem) o).setEnabled(false);
            else ((NSControl) o).setEnabled(false);
        }
        if ((v = k.get("in")) != null) {
            Object in = reference(v, named, owner);
            NSView container = in instanceof NSWindow ? ((NSWindow) in).contentView()
                    : in instanceof NSDrawer ? drawerContent((NSDrawer) in)
                    : in instanceof NSView ? (NSView) in : null;
            if (container == null) warn(nib, line.number, "in=" + v + " is no window, view or drawer of this nib");
            else container.addSubview((NSView) o);
        }
        if (k.containsKey("action")) {
            v = k.get("action");
            int dot = v == null ? -1 : v.lastIndexOf('.');
            if (dot <= 0) {
                warn(nib, line.number, "action= needs Target.method");
            } else {
                String t = v.substring(0, dot);
                Object target = "FirstResponder".equals(t) ? null : reference(t, named, owner);
                if (target == null && !"FirstResponder".equals(t)) warn(nib, line.number, "no object " + t);
                NSSelector action = new NSSelector(v.substring(dot + 1), null);
                if (o instanceof NSMenuItem) {
                    ((NSMenuItem) o).setTarget(target);
                    ((NSMenuItem) o).setAction(action);
                } else {
                    ((NSControl) o).setTarget(target);
                    ((NSControl) o).setAction(action);
                }
            }
        }
        if ((v = k.get("delegate")) != null) {
            Object d = reference(v, named, owner);
            if (d == null) warn(nib, line.number, "no object " + v);
            if (o instanceof NSWindow) ((NSWindow) o).setDelegate(d);
            else if (o instanceof NSTableView) ((NSTableView) o).setDelegate(d);
            else if (o instanceof NSTextField) ((NSTextField) o).setDelegate(d);
            else warn(nib, line.number, "delegate= does not fit " + line.className);
        }
        if ((v = k.get("dataSource")) != null) ((NSTableView) o).setDataSource(reference(v, named, owner));
        if ((v = k.get("parent")) != null) ((NSDrawer) o).setParentWindow((NSWindow) reference(v, named, owner));
        if ((v = k.get("menu")) != null) placeMenuItem((NSMenuItem) o, v, k.get("title") != null);
        if (k.containsKey("submenu") && ((NSMenuItem) o).submenu() == null) {
            ((NSMenuItem) o).setSubmenu(new NSMenu(((NSMenuItem) o).title()));
        }
    }

    private static final List<String> KEYS = List.of("title", "frame", "in", "items", "select", "state", "value",
            "min", "max", "color", "columns", "action", "delegate", "dataSource", "parent", "type", "menu",
            "submenu", "enabled");

    private static NSView drawerContent(NSDrawer drawer) {
        if (drawer.contentView() == null) drawer.setContentView(new NSView());
        return drawer.contentView();
    }

    private static int row(NSMatrix matrix, String v) {
        int i = matrix.rows.indexOf(v);
        return i >= 0 ? i : Integer.parseInt(v);
    }

    static NSRect rect(String v) {
        String[] p = v.split(",");
        return new NSRect(Float.parseFloat(p[0].trim()), Float.parseFloat(p[1].trim()),
                Float.parseFloat(p[2].trim()), Float.parseFloat(p[3].trim()));
    }

    static NSColor color(String v) {
        String[] p = v.split("/");
        return NSColor.colorWithCalibratedRGB(Float.parseFloat(p[0].trim()), Float.parseFloat(p[1].trim()),
                Float.parseFloat(p[2].trim()), 1);
    }

    /**
     * Puts the item at its place in the menu bar, making the menus on the way. An item of the same
     * title already there is replaced (a nib loaded again), keeping its submenu.
     */
    private static void placeMenuItem(NSMenuItem item, String path, boolean titled) {
        String[] parts = path.split("/");
        NSMenu menu = NSApplication.sharedApplication().mainMenu();
        for (int i = 0; i < parts.length - 1; i++) {
            NSMenuItem step = menu.itemWithTitle(parts[i]);
            if (step == null) {
                step = new NSMenuItem(parts[i], null, "");
                menu.addItem(step);
            }
            if (step.submenu() == null) step.setSubmenu(new NSMenu(parts[i]));
            menu = step.submenu();
        }
        if (!titled) item.setTitle(parts[parts.length - 1]);
        NSMenuItem old = menu.itemWithTitle(item.title());
        if (old != null) {
            int index = menu.indexOfItem(old);
            menu.removeItem(old);
            if (item.submenu() == null) item.setSubmenu(old.submenu());
            menu.insertItemAtIndex(item, index);
        } else {
            menu.addItem(item);
        }
    }

    private static void warn(String nib, int line, String what) {
        System.out.println("nib " + nib + " line " + line + ": " + what);
    }

    /** The console name of a loaded object, or null. */
    static String nameOf(Object o) {
        synchronized (LOADED) {
            return NAMES.get(o);
        }
    }

    /** The object of that console name: one in the key window first, then the last loaded. */
    static Object find(String name) {
        NSWindow key = NSWindow.keyWindow();
        Object last = null;
        synchronized (LOADED) {
            for (int i = LOADED.size() - 1; i >= 0; i--) {
                Entry e = LOADED.get(i);
                if (!e.name.equals(name)) continue;
                if (last == null) last = e.object;
                Object o = e.object;
                if (key != null && (o == key || (o instanceof NSView && ((NSView) o).window() == key)
                        || (o instanceof NSDrawer && ((NSDrawer) o).parentWindow() == key))) {
                    return o;
                }
            }
        }
        return last;
    }

    /** The objects the MainMenu nib created, in load order. */
    static List<Object> mainMenuObjects() {
        List<Object> list = new ArrayList<>();
        synchronized (LOADED) {
            for (Entry e : LOADED) if (e.nib.equals("MainMenu")) list.add(e.object);
        }
        return list;
    }
}
