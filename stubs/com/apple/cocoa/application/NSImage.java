// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** An image file's name and pixel size. Compositing draws nothing; the console's look records it. */
public class NSImage {
    public static final int CompositeSourceOver = 2;

    private static final Map<String, NSImage> NAMED = new HashMap<>();

    private final String name;
    private NSSize size;
    private boolean scalesWhenResized;

    /** Reads the pixel size; a file that cannot be read as an image is an error. */
    public NSImage(String path, boolean byReference) {
        File file = new File(path);
        name = file.getName();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) throw new IllegalArgumentException("not a readable image: " + path);
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                size = new NSSize(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a readable image: " + path, e);
        }
    }

    /** An image of the bundle's Resources folder, by file name with its extension. */
    public static NSImage imageNamed(String name) {
        String path = NSBundle.mainBundle().bundlePath() + "/Contents/Resources/" + name;
        synchronized (NAMED) {
            NSImage image = NAMED.get(path);
            if (image == null) {
                image = new NSImage(path, true);
                NAMED.put(path, image);
            }
            return image;
        }
    }

    public String name() { return name; }

    public NSSize size() { return size; }

    public void setSize(NSSize size) { this.size = size; }

    public void setScalesWhenResized(boolean flag) { scalesWhenResized = flag; }

    public boolean scalesWhenResized() { return scalesWhenResized; }

    public void compositeToPoint(NSPoint point, int operation) { HostConsole.recordImage(name, point); }

    public void compositeToPointFromRect(NSPoint point, NSRect fromRect, int operation) {
        HostConsole.recordImage(name, point);
    }
}
