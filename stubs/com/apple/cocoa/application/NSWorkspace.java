// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import java.net.URL;

/** Opens nothing: prints the URL it would open. */
public class NSWorkspace {
    private static final NSWorkspace SHARED = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() { return SHARED; }

    public boolean openURL(URL url) {
        System.out.println("open URL: " + url);
        return true;
    }
}
