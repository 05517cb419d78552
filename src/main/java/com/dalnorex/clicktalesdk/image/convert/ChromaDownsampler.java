package com.dalnorex.clicktalesdk.image.convert;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;

/**
 * Performs chroma down-sampling to halve the vertical resolution of the U and V planes in YUV.
 * <p>
 * {@link ChromaDownsampler} avoids interpolation and simply averages each pair of vertically adjacent values.
 */
public class ChromaDownsampler implements ConversionStage {

	public ChromaDownsampler() {
		super();
	}

	/**
	 * Copies the Y plane and down-samples the U and V planes of the source into the target.
	 * 
	 * @param source
	 *            Source frame
	 * @param target
	 *            Target frame
	 */
	@Override
	public void process(Frame source, Frame target) {
		// The Y plane is copied across
		int pcount = source.getWidth() * source.getHeight();
		// This copies width * height bytes, so the target Y plane must be at least that long.
		System.arraycopy(source.getPlane(0), 0, target.getPlane(0), 0, pcount);

		// Down-sample the U and V chroma planes
		averageRows(source.getPlane(1), target.getPlane(1), source.getPlaneWidth(1), source.getPlaneHeight(1));
		averageRows(source.getPlane(2), target.getPlane(2), source.getPlaneWidth(2), source.getPlaneHeight(2));
	}

	/**
	 * Perform 1:2 down sampling along the y direction.
	 * <p>
	 * Each pair of consecutive rows is averaged into one output row. If the height is odd, the last row is not processed.
	 * <p>
	 * The result is calculated by summing the two values, adding 1 and shifting by 1, so that it is rounded up instead of down.
	 * 
	 * @param source
	 *            Source plane to downscale
	 * @param target
	 *            Target array where to write the final result
	 * @param width
	 *            Source plane width
	 * @param height
	 *            Source plane height
	 */
	private void averageRows(byte[] source, byte[] target, int width, int height) {
		int sidx = 0;
		int tidx = 0;

		// height / 2 drops an odd last row. For example, width 4 and height 5 write 8 bytes taken
		// from rows 0 to 3.
		for (int i = 0; i < height / 2; i++) {
			for (int j = 0; j < width; j++) {
				// Bytes are signed, so the average is of values in -128..127, and +1 followed by
				// >> 1 rounds halves upward. For example, -3 and -2 give -2, and 3 and 4 give 4.
				target[tidx] = (byte) ((source[sidx] + source[sidx + width] + 1) >> 1);
				tidx++;
				sidx++;
			}
			// This skips the pair's second row, which was already read through sidx + width.
			sidx += width;
		}
	}
}
