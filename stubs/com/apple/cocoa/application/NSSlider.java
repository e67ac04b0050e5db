// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

/** Its value is the control's value. */
public class NSSlider extends NSControl {
    private volatile double minValue, maxValue = 1;

    public double minValue() { return minValue; }

    public void setMinValue(double value) { minValue = value; }

    public double maxValue() { return maxValue; }

    public void setMaxValue(double value) { maxValue = value; }
}
