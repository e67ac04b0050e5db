// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

/** Text drawing: nothing is drawn; the console's look records the text and where it goes. */
public class NSGraphics {
    public static void drawAttributedString(NSAttributedString string, NSPoint point) {
        HostConsole.recordText(string.string(), point);
    }

    public static void drawAttributedString(NSAttributedString string, NSRect rect) {
        HostConsole.recordText(string.string(), rect.origin());
    }

    /** 7 points a character of the longest line, 17 points a line. */
    public static NSSize sizeOfAttributedString(NSAttributedString string) {
        String[] lines = string.string().split("\n", -1);
        int longest = 0;
        for (String l : lines) longest = Math.max(longest, l.length());
        return new NSSize(7 * longest, 17 * lines.length);
    }
}
