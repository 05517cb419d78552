package com.dalnorex.clicktalesdk.image.convert;

/**
 * Simple wrapper class holding a width and a height value.
 * <p>
 * Once created, a <code>Dimensions</code> object cannot be changed.
 */
public class Dimensions {

    /**
     * Both fields are final and assigned only in the constructor, which is what makes a Dimensions
     * unchangeable.
     */
    private final int width;
    private final int height;

    
    /**
     * Create a new dimensions object. The parameters are not validated and
     * negative or zero values are accepted by this constructor.
     * 
     * @param width
     *        Width value
     * @param height
     *        Height value
     */
    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
