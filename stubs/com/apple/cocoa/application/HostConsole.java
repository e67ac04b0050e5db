// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The console of the host (shared/HOST.md): look, windows, front, menu, press, set, click, key,
 * close, answer, wait. Commands run on the run loop's thread. execute(line) runs one and returns
 * what it printed (it is printed to System.out as well).
 */
public final class HostConsole {
    private HostConsole() {
    }

    // ---------------------------------------------------------------- running commands

    private static final ThreadLocal<ByteArrayOutputStream> CAPTURE = new ThreadLocal<>();

    /** Copies what a thread prints into its capture buffer while it runs a command. */
    private static final class Tee extends OutputStream {
        private final PrintStream out;

        Tee(PrintStream out) { this.out = out; }

        public void write(int b) {
            out.write(b);
            ByteArrayOutputStream c = CAPTURE.get();
            if (c != null) c.write(b);
        }

        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            ByteArrayOutputStream c = CAPTURE.get();
            if (c != null) c.write(b, off, len);
        }

        public void flush() { out.flush(); }
    }

    private static PrintStream tee;

    private static synchronized void installTee() {
        if (System.out != tee) {
            tee = new PrintStream(new Tee(System.out), true);
            System.setOut(tee);
        }
    }

    /**
     * Runs one console command on the run loop's thread, waits for it and returns what it
     * printed. "wait" pauses the calling thread instead.
     */
    public static String execute(String line) {
        installTee();
        String[] w = line.trim().split("\\s+", 2);
        if (w[0].equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(w.length > 1 ? w[1] : "1") * 1000));
                return "";
            } catch (IllegalArgumentException e) {
                return capture(() -> System.out.println("wait needs a number of seconds"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "";
            }
        }
        NSRunLoop loop = NSRunLoop.currentRunLoop();
        if (!loop.isRunning() || loop.isRunLoopThread()) return capture(() -> run(line));
        FutureTask<String> task = new FutureTask<>(() -> capture(() -> run(line)));
        loop.post(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static String capture(Runnable command) {
        ByteArrayOutputStream outer = CAPTURE.get(), buffer = new ByteArrayOutputStream();
        CAPTURE.set(buffer);
        try {
            command.run();
        } finally {
            System.out.flush();
            CAPTURE.set(outer);
        }
        if (outer != null) outer.write(buffer.toByteArray(), 0, buffer.size());
        return buffer.toString();
    }

    /** Reads commands from the stream on a thread of its own, one a line, until it ends. */
    static void startReader(InputStream in) {
        installTee();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                for (String line; (line = r.readLine()) != null;) {
                    if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                    System.out.println("> " + line.trim());
                    execute(line);
                }
            } catch (IOException e) {
                System.out.println("console: " + e);
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
    }

    private static void run(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        try {
            switch (w[0]) {
                case "look": look(); break;
                case "windows": windows(); break;
                case "front": front(arg); break;
                case "menu": menu(arg); break;
                case "press": press(arg); break;
                case "set": set(arg); break;
                case "click": click(arg); break;
                case "key": key(arg); break;
                case "close": close(); break;
                case "answer": answer(arg); break;
                case "": break;
                default:
                    System.out.println("unknown command " + w[0]
                            + " (look, windows, front, menu, press, set, click, key, close, answer, wait)");
            }
        } catch (RuntimeException | Error e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- actions

    /**
     * Sends an action with the sender as its argument. Without a target it goes to the first that
     * has the method: the key window's views, the window, its delegate, then MainMenu's objects.
     * What the action throws is printed and swallowed.
     */
    static boolean sendAction(NSSelector action, Object target, Object sender) {
        if (action == null) {
            System.out.println(describe(sender) + " has no action");
            return false;
        }
        Object t = target != null ? target : firstResponder(action);
        if (t == null) {
            System.out.println("nothing responds to " + action.name());
            return false;
        }
        try {
            Object result = action.invoke(t, new Object[] {sender});
            System.out.println("sent " + action.name() + " to " + describe(t) + (result == null ? "" : " -> " + result));
            return true;
        } catch (RuntimeException | Error e) {
            System.out.println(action.name() + " of " + describe(t) + " failed: " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With no target, Cocoa starts at the key window's first responder and walks up its responder
     * chain, then the window, its delegate, the application and its delegate; this stub instead
     * takes the first view of the whole window, in depth-first order, that implements the action,
     * and asks the main menu's objects before the application.
     */
    private static Object firstResponder(NSSelector action) {
        NSWindow w = NSWindow.keyWindow();
        if (w != null) {
            for (NSView v : viewsOf(w)) if (action.implementedByObject(v)) return v;
            if (action.implementedByObject(w)) return w;
            if (action.implementedByObject(w.delegate())) return w.delegate();
        }
        for (Object o : NibLoader.mainMenuObjects()) if (action.implementedByObject(o)) return o;
        NSApplication app = NSApplication.sharedApplication();
        return action.implementedByObject(app) ? app : null;
    }

    /** The window's views, depth first, then those of its open drawers. */
    private static List<NSView> viewsOf(NSWindow w) {
        List<NSView> list = new ArrayList<>();
        addTree(w.contentView(), list);
        for (NSDrawer d : w.drawers) if (d.isOpen() && d.contentView() != null) addTree(d.contentView(), list);
        return list;
    }

    private static void addTree(NSView v, List<NSView> list) {
        list.add(v);
        for (NSView s : v.subviewList()) addTree(s, list);
    }

    private static boolean onScreen(NSView v) {
        while (v.superview() != null) v = v.superview();
        if (v.hostWindow != null) return v.hostWindow.isVisible() && v.hostWindow.contentView() == v;
        NSDrawer d = v.hostDrawer;
        return d != null && d.isOpen() && d.parentWindow() != null && d.parentWindow().isVisible();
    }

    // ---------------------------------------------------------------- commands

    private static void windows() {
        List<NSWindow> list = NSWindow.visibleWindows();
        if (list.isEmpty()) System.out.println("no visible windows");
        for (NSWindow w : list) System.out.println("\"" + w.title() + "\"" + (w.isKeyWindow() ? " (key)" : ""));
    }

    private static void front(String title) {
        for (NSWindow w : NSWindow.visibleWindows()) {
            if (w.title().equals(title) || w.title().equalsIgnoreCase(title)) {
                w.makeKeyAndOrderFront(null);
                System.out.println("\"" + w.title() + "\" is the key window");
                return;
            }
        }
        System.out.println("no visible window titled \"" + title + "\"");
    }

    private static void menu(String path) {
        NSMenu menu = NSApplication.sharedApplication().mainMenu();
        NSMenuItem item = null;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (menu == null) {
                System.out.println(parts[i - 1] + " has no submenu");
                return;
            }
            item = menu.itemWithTitle(parts[i].trim());
            if (item == null) {
                for (NSMenuItem m : menu.itemList()) if (m.title().equalsIgnoreCase(parts[i].trim())) item = m;
            }
            if (item == null) {
                System.out.println("no menu item \"" + parts[i].trim() + "\" in " + titles(menu));
                return;
            }
            menu = item.submenu();
        }
        if (item.submenu() != null) {
            System.out.println(path + " is a menu: " + titles(item.submenu()));
        } else if (!item.isEnabled()) {
            System.out.println(path + " is disabled");
        } else {
            sendAction(item.action(), item.target(), item);
        }
    }

    private static String titles(NSMenu menu) {
        StringBuilder b = new StringBuilder();
        for (NSMenuItem m : menu.itemList()) b.append(b.length() == 0 ? "" : " | ").append(m.title());
        return b.toString();
    }

    /** The named control, if it is on screen and enabled; else prints why and gives null. */
    private static NSControl usable(String name) {
        Object o = NibLoader.find(name);
        if (o == null) {
            System.out.println("no object named " + name);
        } else if (!(o instanceof NSControl)) {
            System.out.println(name + " is no control");
        } else if (!onScreen((NSControl) o)) {
            System.out.println(name + " is not on screen");
        } else if (!((NSControl) o).isEnabled()) {
            System.out.println(name + " is disabled");
        } else {
            return (NSControl) o;
        }
        return null;
    }

    private static void press(String name) {
        NSControl c = usable(name);
        if (c == null) return;
        if (!(c instanceof NSButton) || c instanceof NSPopUpButton) {
            System.out.println(name + " is no button (use set)");
            return;
        }
        ((NSButton) c).performClick(c);
    }

    private static void set(String arg) {
        String[] w = arg.split("\\s+", 2);
        NSControl c = usable(w[0]);
        if (c == null) return;
        String value = w.length > 1 ? w[1] : "";
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        try {
            if (c instanceof NSPopUpButton) {
                NSPopUpButton p = (NSPopUpButton) c;
                if (p.indexOfItemWithTitle(value) < 0) {
                    System.out.println("no item \"" + value + "\" in " + w[0]);
                    return;
                }
                p.selectItemWithTitle(value);
            } else if (c instanceof NSButton) {
                NSButton b = (NSButton) c;
                if (b.type == null) {
                    System.out.println(w[0] + " is a push button (use press)");
                    return;
                }
                if (!value.equals("0") && !value.equals("1")) {
                    System.out.println("a checkbox takes 0 or 1");
                    return;
                }
                b.setState(Integer.parseInt(value));
            } else if (c instanceof NSSlider) {
                c.setDoubleValue(Double.parseDouble(value));
            } else if (c instanceof NSMatrix) {
                NSMatrix m = (NSMatrix) c;
                int row = m.rows.indexOf(value);
                if (row < 0) row = Integer.parseInt(value);
                if (row < 0 || row >= m.rows.size()) {
                    System.out.println("no row " + value + " in " + w[0] + " (" + String.join(" | ", m.rows) + ")");
                    return;
                }
                m.selectCellAtLocation(row, 0);
            } else if (c instanceof NSColorWell) {
                ((NSColorWell) c).setColor(NibLoader.color(value));
            } else if (c instanceof NSTextField) {
                c.setStringValue(value);
            } else {
                System.out.println(w[0] + " cannot be set");
                return;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("bad value \"" + value + "\" for " + w[0]);
            return;
        }
        System.out.println(w[0] + " = " + value);
        if (c.action() != null) sendAction(c.action(), c.target(), c);
    }

    private static void click(String arg) {
        NSWindow w = NSWindow.keyWindow();
        if (w == null) {
            System.out.println("no key window");
            return;
        }
        String[] words = arg.split("\\s+");
        NSPoint p;
        try {
            p = new NSPoint(Float.parseFloat(words[0]), Float.parseFloat(words[1]));
        } catch (RuntimeException e) {
            System.out.println("click needs x and y");
            return;
        }
        int flags = 0;
        boolean right = false;
        for (int i = 2; i < words.length; i++) {
            switch (words[i]) {
                case "shift": flags |= NSEvent.ShiftKeyMask; break;
                case "control": flags |= NSEvent.ControlKeyMask; break;
                case "option": flags |= NSEvent.AlternateKeyMask; break;
                case "command": flags |= NSEvent.CommandKeyMask; break;
                case "right": right = true; break;
                default:
                    System.out.println("unknown modifier " + words[i] + " (shift, control, option, command, right)");
                    return;
            }
        }
        NSView v = hit(w.contentView(), p);
        if (v == null) {
            System.out.println("(" + num(p.x(), 1) + ", " + num(p.y(), 1) + ") is outside the window");
            return;
        }
        System.out.println("click at (" + num(p.x(), 1) + ", " + num(p.y(), 1) + ") on " + describe(v));
        NSEvent e = new NSEvent(p, flags, "");
        if (right) v.rightMouseDown(e);
        else v.mouseDown(e);
    }

    /** The deepest view at a window point: of overlapping subviews the last added wins. */
    private static NSView hit(NSView v, NSPoint p) {
        NSPoint o = v.toWindow(new NSPoint(0, 0));
        NSRect f = v.frame();
        if (p.x() < o.x() || p.y() < o.y() || p.x() >= o.x() + f.width() || p.y() >= o.y() + f.height()) return null;
        List<NSView> subs = v.subviewList();
        for (int i = subs.size() - 1; i >= 0; i--) {
            NSView h = hit(subs.get(i), p);
            if (h != null) return h;
        }
        return v;
    }

    private static void key(String c) {
        NSWindow w = NSWindow.keyWindow();
        if (w == null || c.isEmpty()) {
            System.out.println(w == null ? "no key window" : "key needs a character");
            return;
        }
        NSEvent e = new NSEvent(new NSPoint(0, 0), 0, c);
        // In Cocoa a key event goes to the key window's first responder; here it goes to the first
        // view, in depth-first order, whose acceptsFirstResponder is true, and to the window
        // itself when none is.
        for (NSView v : viewsOf(w)) {
            if (v.acceptsFirstResponder()) {
                System.out.println("key " + c + " to " + describe(v));
                v.keyDown(e);
                return;
            }
        }
        System.out.println("key " + c + " to " + w);
        w.keyDown(e);
    }

    private static void close() {
        NSWindow w = NSWindow.keyWindow();
        if (w == null) {
            System.out.println("no key window");
            return;
        }
        w.performClose(null);
        System.out.println(w + (w.isVisible() ? " stays open" : " closed"));
    }

    private static void answer(String title) {
        NSAlertPanel.Sheet sheet = NSAlertPanel.openSheet();
        if (sheet == null) {
            System.out.println("no open sheet");
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (sheet.buttons[i] != null && sheet.buttons[i].equalsIgnoreCase(title)) {
                System.out.println("answered " + sheet.buttons[i] + " to \"" + sheet.title + "\"");
                NSAlertPanel.end(sheet, i);
                return;
            }
        }
        System.out.println("no button \"" + title + "\" on " + sheet.describe());
    }

    // ---------------------------------------------------------------- look

    private static void look() {
        NSWindow w = NSWindow.keyWindow();
        if (w == null) {
            System.out.println("no key window");
            return;
        }
        System.out.println("window \"" + w.title() + "\" " + w.frame());
        NSAlertPanel.Sheet sheet = NSAlertPanel.openSheet();
        if (sheet != null && sheet.window == w) System.out.println(sheet.describe());
        lookAt(w.contentView(), "  ");
        for (NSDrawer d : w.drawers) {
            if (d.isOpen() && d.contentView() != null) {
                System.out.println("  drawer " + name(d) + ":");
                lookAt(d.contentView(), "    ");
            }
        }
    }

    private static void lookAt(NSView v, String indent) {
        String line = describeOnScreen(v);
        if (line != null) System.out.println(indent + line.replace("\n", "\n" + indent));
        if (!v.getClass().getName().startsWith("com.apple.cocoa.")) {
            for (String s : drawing(v)) System.out.println(indent + "  " + s);
        }
        if (v instanceof NSTableView) {
            NSTableView t = (NSTableView) v;
            List<NSTableColumn> cols = t.columnList();
            int rows = t.numberOfRows();
            for (int r = 0; r < rows; r++) {
                StringBuilder b = new StringBuilder(indent + "  row " + r + ":");
                for (NSTableColumn c : cols) b.append(" ").append(c.identifier()).append("=").append(t.valueAt(c, r));
                System.out.println(b);
            }
        }
        for (NSView s : v.subviewList()) lookAt(s, indent + (line == null ? "" : "  "));
    }

    /** One line for a view on screen, or null for a plain container view. */
    private static String describeOnScreen(NSView v) {
        NSPoint o = v.toWindow(new NSPoint(0, 0));
        String where = " at (" + num(o.x(), 1) + ", " + num(o.y(), 1) + ") size " + num(v.frame().width(), 1)
                + "x" + num(v.frame().height(), 1);
        String d;
        StringBuilder tail = new StringBuilder();
        if (v instanceof NSPopUpButton) {
            NSPopUpButton p = (NSPopUpButton) v;
            List<String> items = new ArrayList<>();
            for (NSMenuItem i : p.itemList()) items.add(i.title());
            d = "popup \"" + p.titleOfSelectedItem() + "\" of " + String.join(" | ", items);
        } else if (v instanceof NSButton) {
            NSButton b = (NSButton) v;
            d = ("switch".equals(b.type) ? "checkbox" : "toggle".equals(b.type) ? "toggle button" : "button")
                    + " \"" + b.title() + "\"" + (b.type != null ? " state " + b.state() : "");
        } else if (v instanceof NSSlider) {
            NSSlider s = (NSSlider) v;
            d = "slider " + num(s.floatValue(), 2) + " (" + num((float) s.minValue(), 2) + " to " + num((float) s.maxValue(), 2) + ")";
        } else if (v instanceof NSMatrix) {
            NSMatrix m = (NSMatrix) v;
            int r = m.selectedRow();
            d = "matrix row " + r + (r >= 0 && r < m.rows.size() ? " \"" + m.rows.get(r) + "\"" : "") + " of " + String.join(" | ", m.rows);
        } else if (v instanceof NSColorWell) {
            d = "colour well " + ((NSColorWell) v).color();
        } else if (v instanceof NSTableView) {
            NSTableView t = (NSTableView) v;
            List<String> cols = new ArrayList<>();
            for (NSTableColumn c : t.columnList()) cols.add(c.headerCell().stringValue());
            d = "table of " + String.join(" | ", cols) + ", " + t.numberOfRows() + " rows, selected row " + t.selectedRow()
                    + " column " + t.selectedColumn();
        } else if (v instanceof NSImageView) {
            NSImage i = ((NSImageView) v).image();
            d = "image view" + (i == null ? "" : " " + i.name());
        } else if (v instanceof NSTextField) {
            d = (((NSTextField) v).isEditable() ? "text field" : "text") + " \"" + ((NSTextField) v).stringValue().replace("\n", "\\n") + "\"";
        } else if (v instanceof NSControl) {
            d = "control \"" + ((NSControl) v).stringValue() + "\"";
        } else if (v instanceof NSProgressIndicator) {
            d = "progress indicator" + (((NSProgressIndicator) v).isAnimating() ? " (running)" : "");
        } else if (v instanceof NSTextView) {
            String[] lines = ((NSTextView) v).string().split("\n");
            tail.append(", last lines:");
            for (int i = Math.max(0, lines.length - 10); i < lines.length; i++) tail.append("\n  | ").append(lines[i]);
            d = "text view";
        } else if (!v.getClass().getName().startsWith("com.apple.cocoa.")) {
            d = "view (" + v.getClass().getName() + ")";
            tail.append(" draws:");
        } else {
            return null;
        }
        if (v instanceof NSControl && !((NSControl) v).isEnabled()) d += " disabled";
        String n = name(v);
        return (n == null ? "" : n + " ") + d + where + tail;
    }

    private static String describe(Object o) {
        String n = name(o);
        String c = o.getClass().getSimpleName();
        return n == null ? c : n + " (" + c + ")";
    }

    private static String name(Object o) { return NibLoader.nameOf(o); }

    // ---------------------------------------------------------------- recording for look

    /** What one custom view's drawRect drew, as look prints it. */
    private static final class Recording {
        final NSView view;
        NSColor colour = NSColor.blackColor();
        final List<String> lines = new ArrayList<>();
        final Map<String, int[]> images = new LinkedHashMap<>();   // name -> {line index, count}

        Recording(NSView view) { this.view = view; }
    }

    private static final ThreadLocal<Recording> RECORDING = new ThreadLocal<>();

    private static List<String> drawing(NSView v) {
        Recording r = new Recording(v);
        RECORDING.set(r);
        try {
            v.drawRect(v.bounds());
        } catch (RuntimeException e) {
            r.lines.add("(drawing failed: " + e + ")");
        } finally {
            RECORDING.remove();
        }
        for (Map.Entry<String, int[]> e : r.images.entrySet()) {
            if (e.getValue()[1] > 1) r.lines.set(e.getValue()[0], r.lines.get(e.getValue()[0]) + " (" + e.getValue()[1] + " times)");
        }
        if (r.lines.isEmpty()) r.lines.add("(nothing)");
        return r.lines;
    }

    static void setColour(NSColor c) {
        Recording r = RECORDING.get();
        if (r != null) r.colour = c;
    }

    static void recordShape(NSRect bounds) {
        Recording r = RECORDING.get();
        if (r == null) return;
        NSPoint c = r.view.toWindow(new NSPoint(bounds.midX(), bounds.midY()));
        r.lines.add("shape at " + point(c) + " colour " + r.colour);
    }

    static void recordText(String text, NSPoint p) {
        Recording r = RECORDING.get();
        if (r == null) return;
        r.lines.add("text \"" + text.replace("\n", "\\n") + "\" at " + point(r.view.toWindow(p)));
    }

    static void recordImage(String name, NSPoint p) {
        Recording r = RECORDING.get();
        if (r == null) return;
        int[] seen = r.images.get(name);
        if (seen != null) {
            seen[1]++;
        } else {
            r.images.put(name, new int[] {r.lines.size(), 1});
            r.lines.add("image " + name + " at " + point(r.view.toWindow(p)));
        }
    }

    private static String point(NSPoint p) { return "(" + num(p.x(), 1) + ", " + num(p.y(), 1) + ")"; }

    /** A number rounded to that many decimals, without trailing zeros. */
    static String num(float f, int decimals) {
        double scale = Math.pow(10, decimals), v = Math.round(f * scale) / scale;
        return v == (long) v ? Long.toString((long) v) : Double.toString(v);
    }
}
