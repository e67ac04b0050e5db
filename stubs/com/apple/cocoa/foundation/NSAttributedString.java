// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

public class NSAttributedString {
    private final String string;
    private final NSDictionary attributes;

    public NSAttributedString(String string) { this(string, null); }

    /**
     * One dictionary covers the whole string, whereas Cocoa keeps attributes per character range.
     */
    public NSAttributedString(String string, NSDictionary attributes) {
        this.string = string;
        this.attributes = attributes;
    }

    public String string() { return string; }

    public int length() { return string.length(); }

    public NSDictionary attributes() { return attributes; }

    public String toString() { return string; }
}
