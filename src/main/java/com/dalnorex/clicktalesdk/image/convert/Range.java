package com.dalnorex.clicktalesdk.image.convert;

/**
 * Wrapper class holding a start and an end value.
 * <p>
 * Once created, a <code>Range</code> object cannot be changed.
 */
public class Range {
	/**
	 * These fields are not final, and only the constructor assigns them. start is not checked
	 * against end.
	 */
	private int rangeStart;
	private int rangeEnd;

	public Range(int start, int end) {
		this.rangeStart = start;
		this.rangeEnd = end;
	}
}
