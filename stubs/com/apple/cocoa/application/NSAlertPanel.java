// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts are printed. runAlert answers the default button at once; a sheet stays open until the
 * console's answer command, which sends the did-end selector to the modal delegate.
 */
public class NSAlertPanel {
    public static final int DefaultReturn = 1;
    public static final int AlternateReturn = 0;
    public static final int OtherReturn = -1;

    /** An open sheet: buttons[0..2] are the default (never null), alternate and other titles. */
    static final class Sheet {
        final String title, message;
        final String[] buttons;
        final NSWindow window, sheetWindow = new NSWindow();
        final Object delegate, contextInfo;
        final NSSelector didEnd;

        Sheet(String title, String message, String[] buttons, NSWindow window, Object delegate,
              NSSelector didEnd, Object contextInfo) {
            this.title = title; this.message = message; this.buttons = buttons; this.window = window;
            this.delegate = delegate; this.didEnd = didEnd; this.contextInfo = contextInfo;
            sheetWindow.setTitle(title);
        }

        String describe() {
            StringBuilder b = new StringBuilder("sheet \"" + title + "\": " + message + "\n  buttons:");
            for (String s : buttons) if (s != null) b.append(" [").append(s).append("]");
            return b.toString();
        }
    }

    static final List<Sheet> SHEETS = new ArrayList<>();

    public static int runAlert(String title, String message, String defaultButton, String alternateButton,
                               String otherButton) {
        System.out.println("alert \"" + title + "\": " + message + " [" + (defaultButton == null ? "OK" : defaultButton)
                + "] -> answered " + (defaultButton == null ? "OK" : defaultButton));
        return DefaultReturn;
    }

    public static void beginInformationalAlertSheet(String title, String defaultButton, String alternateButton,
                                                    String otherButton, NSWindow docWindow, Object modalDelegate,
                                                    NSSelector didEndSelector, NSSelector didDismissSelector,
                                                    Object contextInfo, String message) {
        Sheet sheet = new Sheet(title, message,
                new String[] {defaultButton == null ? "OK" : defaultButton, alternateButton, otherButton},
                docWindow, modalDelegate, didEndSelector, contextInfo);
        synchronized (SHEETS) {
            SHEETS.add(sheet);
        }
        System.out.println(sheet.describe());
    }

    /** The key window's open sheet, else the last one opened, or null. */
    static Sheet openSheet() {
        NSWindow key = NSWindow.keyWindow();
        synchronized (SHEETS) {
            for (int i = SHEETS.size() - 1; i >= 0; i--) if (SHEETS.get(i).window == key) return SHEETS.get(i);
            return SHEETS.isEmpty() ? null : SHEETS.get(SHEETS.size() - 1);
        }
    }

    /** Closes the sheet with the button of that index and sends the did-end selector. */
    static void end(Sheet sheet, int button) {
        synchronized (SHEETS) {
            SHEETS.remove(sheet);
        }
        int code = button == 0 ? DefaultReturn : button == 1 ? AlternateReturn : OtherReturn;
        if (sheet.delegate != null && sheet.didEnd != null) {
            sheet.didEnd.invoke(sheet.delegate, new Object[] {sheet.sheetWindow, Integer.valueOf(code), sheet.contextInfo});
        }
    }
}
