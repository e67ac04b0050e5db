// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRunLoop;

/**
 * The application: the menu bar, nib loading and the host's start. main loads MainMenu, reads
 * console commands from standard input (HostConsole) and runs the main run loop forever.
 */
public class NSApplication {
    private static final NSApplication SHARED = new NSApplication();
    private final NSMenu mainMenu = new NSMenu("MainMenu");

    public static NSApplication sharedApplication() { return SHARED; }

    public NSMenu mainMenu() { return mainMenu; }

    public static boolean loadNibNamed(String name, Object owner) { return NibLoader.load(name, owner); }

    public static void beep() { System.out.println("(beep)"); }

    public void terminate(Object sender) {
        System.out.flush();
        System.exit(0);
    }

    public static void main(String[] args) {
        loadNibNamed("MainMenu", sharedApplication());
        HostConsole.startReader(System.in);
        NSRunLoop.currentRunLoop().run();
    }
}
