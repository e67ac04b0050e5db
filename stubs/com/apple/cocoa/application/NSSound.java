// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/** Makes no sound. */
public class NSSound {
    private final String name;

    public NSSound(String path, boolean byReference) { this.name = path; }

    public static NSSound soundNamed(String name) { return new NSSound(name, true); }

    public String name() { return name; }

    public boolean play() { return true; }

    public boolean stop() { return true; }
}
