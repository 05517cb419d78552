package com.dalnorex.clicktalesdk.image.convert;

/**
 * Simple wrapper class holding an x and a y position.
 * <p>
 * Once created, a <code>Position</code> object cannot be changed.
 */
public class Position {
	
	/**
	 * These fields are not final; only the constructor assigns them.
	 */
	private int posX;
	private int posY;
	
	public Position(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

}
