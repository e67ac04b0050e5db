// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/** Keeps its text; inserted text is also printed (the chat log is read there). */
public class NSTextView extends NSText {
    private final StringBuffer text = new StringBuffer();
    private volatile boolean editable = true;

    public void insertText(String string) {
        text.append(string);
        System.out.print(string.endsWith("\n") ? string : string + "\n");
        System.out.flush();
    }

    public String string() { return text.toString(); }

    public void setString(String string) {
        text.setLength(0);
        text.append(string);
    }

    public boolean isEditable() { return editable; }

    public void setEditable(boolean flag) { editable = flag; }
}
