package com.dalnorex.clicktalesdk.image.convert;

/**
 * Simple wrapper class holding an x and a y offset.
 * <p>
 * Once created, an <code>Offset</code> object cannot be changed.
 */
public class Offset {
	/**
	 * These fields are not final, but only the constructor assigns them, which keeps an Offset
	 * unchanged.
	 */
	private int offsetX;
	private int offsetY;

	/**
	 * Create a new offset object. The parameters are not validated and negative or zero values are accepted by
	 * this constructor.
	 * 
	 * @param x
	 *            Offset along the x axis
	 * @param y
	 *            Offset along the y axis
	 */
	public Offset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

}
