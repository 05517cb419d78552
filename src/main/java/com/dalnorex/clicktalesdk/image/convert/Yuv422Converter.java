package com.dalnorex.clicktalesdk.image.convert;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;
import com.dalnorex.clicktalesdk.image.common.util.MathUtil;

/**
 * Converts planar YUV 4:2:2 to RGB24.
 * <p>
 * The input frame has three planes: the Y plane at full size, followed by the U, then the V plane, each holding one value for every two
 * horizontally adjacent pixels.
 */
public class Yuv422Converter implements ConversionStage {

	/**
	 * Convert a frame.
	 * 
	 * @param source
	 *            Source frame to process
	 * @param target
	 *            Target frame to write to. The width and height of the target frame are used when processing.
	 */
	@Override
	public void process(Frame source, Frame target) {

		byte[] frameY = source.getPlane(0);
		byte[] frameU = source.getPlane(1);
		byte[] frameV = source.getPlane(2);

		byte[] rgb = target.getPlane(0);

		// py indexes the Y plane, and 3 * py indexes the RGB output. poff advances once per pixel
		// pair, so each row of width 6 uses 3 chroma samples.
		int py = 0;
		int poff = 0;

		int j, i;
		for (i = 0; i < target.getHeight(); i++) {
			// Each step consumes two luma samples that share one U/V sample, so the width is
			// expected to be even.
			for (j = 0; j < target.getWidth(); j += 2) {
				yuvToRgb(frameY[py], frameU[poff], frameV[poff], rgb, 3 * py);
				yuvToRgb(frameY[py + 1], frameU[poff], frameV[poff], rgb, 3 * (py + 1));
				py += 2;
				poff++;
			}
		}

	}

	/**
	 * Convert one set of YUV values to RGB and write the results to the provided byte array, starting at the provided offset.
	 * <p>
	 * Each component is clamped to [0, 255] and then shifted down by 128 before being stored.
	 * 
	 * @param y
	 *            Input Y value to convert
	 * @param u
	 *            Input U value to convert
	 * @param v
	 *            Input V value to convert
	 * @param rgb
	 *            Destination array
	 * @param offset
	 *            Offset within the destination array to start writing at
	 */
	public final static void yuvToRgb(byte y, byte u, byte v, byte[] rgb, int offset) {

		// This uses the same fixed-point arithmetic as Yuv420Converter.yuvToRgb, with
		// MathUtil.clamp bounding each channel to 0..255.
		int y2 = y + 112;

		int r = (298 * y2 + 409 * v + 128) >> 8;
		int g = (298 * y2 - 100 * u - 208 * v + 128) >> 8;
		int b = (298 * y2 + 516 * u + 128) >> 8;

		rgb[offset] = (byte) (MathUtil.clamp(r, 0, 255) - 128);
		rgb[offset + 1] = (byte) (MathUtil.clamp(g, 0, 255) - 128);
		rgb[offset + 2] = (byte) (MathUtil.clamp(b, 0, 255) - 128);
	}

}
