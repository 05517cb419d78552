package com.dalnorex.clicktalesdk.image.convert;

/**
 * Simple wrapper class holding step values along the x axis and y axis.
 * <p>
 * Once created, a <code>Step</code> object cannot be changed.
 */
public class Step {

	/**
	 * These fields are not final, and only the constructor assigns them. The width parameter maps
	 * to stepX and height maps to stepY.
	 */
	private int stepX;
	private int stepY;

	/**
	 * Create a new step object. The parameters are not validated and negative or zero values are accepted by
	 * this constructor.
	 * 
	 * @param width
	 *            Step along the x axis
	 * @param height
	 *            Step along the y axis
	 */
	public Step(int width, int height) {
		this.stepX = width;
		this.stepY = height;
	}

}
