// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/** A calibrated RGBA colour. set() makes it the current colour for the console's look. */
public class NSColor {
    private final float red, green, blue, alpha;

    private NSColor(float red, float green, float blue, float alpha) {
        this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
    }

    public static NSColor colorWithCalibratedRGB(float red, float green, float blue, float alpha) {
        return new NSColor(red, green, blue, alpha);
    }

    public static NSColor whiteColor() { return new NSColor(1, 1, 1, 1); }
    public static NSColor blackColor() { return new NSColor(0, 0, 0, 1); }
    public static NSColor cyanColor() { return new NSColor(0, 1, 1, 1); }
    public static NSColor darkGrayColor() { return new NSColor(1 / 3f, 1 / 3f, 1 / 3f, 1); }
    public static NSColor lightGrayColor() { return new NSColor(2 / 3f, 2 / 3f, 2 / 3f, 1); }
    public static NSColor brownColor() { return new NSColor(0.6f, 0.4f, 0.2f, 1); }
    /**
     * A fixed colour in this stub; in Cocoa this system colour follows the user's highlight
     * setting.
     */
    public static NSColor selectedTextBackgroundColor() { return new NSColor(0.71f, 0.84f, 1, 1); }

    /**
     * Gives the same colour for any space name; Cocoa converts it and gives null when it cannot.
     */
    public NSColor colorUsingColorSpaceName(String name) { return this; }

    public float redComponent() { return red; }
    public float greenComponent() { return green; }
    public float blueComponent() { return blue; }
    public float alphaComponent() { return alpha; }

    public void set() { HostConsole.setColour(this); }

    public boolean equals(Object o) {
        if (!(o instanceof NSColor)) return false;
        NSColor c = (NSColor) o;
        return c.red == red && c.green == green && c.blue == blue && c.alpha == alpha;
    }

    public int hashCode() { return java.util.Objects.hash(red, green, blue, alpha); }

    /** r/g/b, and /a when not opaque. */
    public String toString() {
        String s = HostConsole.num(red, 2) + "/" + HostConsole.num(green, 2) + "/" + HostConsole.num(blue, 2);
        return alpha == 1 ? s : s + "/" + HostConsole.num(alpha, 2);
    }
}
