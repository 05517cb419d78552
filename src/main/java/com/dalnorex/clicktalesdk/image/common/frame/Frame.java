package com.dalnorex.clicktalesdk.image.common.frame;

/**
 * A picture as planes of samples, such as Y, U and V, each with its own width and height.
 */
public class Frame {

    private final int width;
    private final int height;
    private final byte[][] planes;
    private final int[] planeWidths;
    private final int[] planeHeights;

    /**
     * The arrays are kept as given, not copied. Plane sizes may differ from the frame's: a 640x480
     * frame may have 320x240 U and V planes.
     */
    public Frame(int width, int height, byte[][] planes, int[] planeWidths, int[] planeHeights) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.planeWidths = planeWidths;
        this.planeHeights = planeHeights;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getPlane(int index) {
        return planes[index];
    }

    public int getPlaneWidth(int index) {
        return planeWidths[index];
    }

    public int getPlaneHeight(int index) {
        return planeHeights[index];
    }
}
