package com.dalnorex.clicktalesdk.image.common.util;

public class MathUtil {

    /**
     * Bounds a value to the range from min to max, both included.
     */
    public static int clamp(int value, int min, int max) {
        // Expects min <= max. Example: clamp(300, 0, 255) gives 255.
        return value < min ? min : (value > max ? max : value);
    }
}
