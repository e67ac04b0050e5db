// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

public class NSSystem {
    public static String currentHomeDirectory() { return System.getProperty("user.home"); }
}
