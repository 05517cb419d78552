package com.dalnorex.clicktalesdk.image.convert;

/**
 * Simple wrapper class holding fixed-point scaling values derived from a
 * source and a target level.
 */
public class FixedPointScale {

	/**
	 * The division is integer division: 65536 / 7 = 9362, with the remainder dropped.
	 */
	public static int fixedPointOne = 256 * 256 / 7; // 9362

	private int scaleUp;
	private int scaleDown;
	private int upShift;

	/**
	 * Create a new fixed point scale object from a source and target level.
	 * 
	 * @param source
	 *            Source level
	 * @param target
	 *            Target level
	 * @throws IllegalArgumentException
	 *             if the input values correspond to an up-shift greater than the maximum allowed
	 */
	public FixedPointScale(int source, int target) {
		// For example, source 15 and target 2 give upShift 0, the lowest value accepted. Source 16
		// throws.
		this.upShift = target + 13 - source;
		if (this.upShift < 0) {
			throw new IllegalArgumentException("Maximum upshift allowed: " + (target + 13));
		}

		// At most one factor exceeds 128. For example, target 3 and source 1 give scaleUp 512 and
		// scaleDown 128.
		this.scaleUp = 128 << Math.max(target - source, 0);
		this.scaleDown = 128 << Math.max(source - target, 0);
	}
}
