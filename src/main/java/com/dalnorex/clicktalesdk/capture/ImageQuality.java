/*
 * Three capture quality levels the saver applies when it scales frames.
 */
package com.dalnorex.clicktalesdk.capture;

public enum ImageQuality {
    LOW, MEDIUM, HIGH;
    public static ImageQuality[] allValues = values();
}
