// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.io.File;

/**
 * The bundle is the folder the build lays out beside the compiled classes: target/classes gives
 * target/Lux.app. The system property lux.bundle overrides it.
 */
public class NSBundle {
    private final String path;

    private NSBundle(String path) { this.path = path; }

    public static NSBundle mainBundle() {
        String p = System.getProperty("lux.bundle");
        if (p == null) {
            try {
                File classes = new File(NSBundle.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                p = new File(classes.getParentFile(), "Lux.app").getPath();
            } catch (Exception e) {
                throw new IllegalStateException("cannot locate the application bundle", e);
            }
        }
        return new NSBundle(p);
    }

    public String bundlePath() { return path; }
}
