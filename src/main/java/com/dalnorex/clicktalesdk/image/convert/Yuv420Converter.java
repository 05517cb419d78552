package com.dalnorex.clicktalesdk.image.convert;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;

/**
 * Converts planar YUV 4:2:0 to RGB24.
 * <p>
 * YUV420 is a planar format: there are three planes in each input frame - first the Y plane, full size, followed by the U, then the V plane,
 * both half the resolution along the x axis and y axis.
 */
public class Yuv420Converter implements ConversionStage {
	
	/**
	 * Convert a frame.
	 * 
	 * @param source
	 *            Source frame to process
	 * @param target
	 *            Target frame to write to. The width and height of the target frame are used when processing.
	 */
	@Override
	public final void process(Frame source, Frame target) {
		// Planes 0, 1 and 2 are read as Y, U and V. Target plane 0 receives 3 bytes per pixel, so
		// pixel 5 is written at bytes 15 to 17.
		byte[] frameY = source.getPlane(0);
		byte[] frameU = source.getPlane(1);
		byte[] frameV = source.getPlane(2);

		byte[] rgb = target.getPlane(0);

		// yc is the index of the first Y sample of the current row pair, and iidx is the shared
		// U/V index. Y is indexed with the target width, so the source Y row stride must equal it.
		int yc = 0;
		int iidx = 0;
		int oidx = 0;

		int w = target.getWidth();

		int i, j;
		// YUV420
		for (i = 0; i < target.getHeight() >> 1; i++) {
			for (j = 0; j < target.getWidth() >> 1; j++) {
				yuvToRgb(frameY[yc + j * 2], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j * 2) * 3);
				yuvToRgb(frameY[yc + j * 2 + 1], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j * 2 + 1) * 3);
				yuvToRgb(frameY[yc + j * 2 + w], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j * 2 + w) * 3);
				yuvToRgb(frameY[yc + j * 2 + w + 1], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j * 2 + w + 1) * 3);
				iidx++;
			}
			// With an odd width the last column has no partner, so its two vertical pixels use one
			// chroma sample on their own.
			if ((target.getWidth() & 1) != 0) {
				j = target.getWidth() - 1;
				yuvToRgb(frameY[yc + j], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j) * 3);
				yuvToRgb(frameY[yc + j + w], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j + w) * 3);
				iidx++;
			}
			yc += 2 * w;
		}
		// With an odd height one luma row is left over, and it is converted with one chroma sample
		// per horizontal pair.
		if ((target.getHeight() & 1) != 0) {
			for (j = 0; j < target.getWidth() >> 1; j++) {
				yuvToRgb(frameY[yc + 2 * j], frameU[iidx], frameV[iidx], rgb, oidx + (yc + 2 * j) * 3);
				yuvToRgb(frameY[yc + 2 * j + 1], frameU[iidx], frameV[iidx], rgb, oidx + (yc + 2 * j + 1) * 3);
				iidx++;
			}
			if ((target.getWidth() & 1) != 0) {
				j = target.getWidth() - 1;
				yuvToRgb(frameY[yc + j], frameU[iidx], frameV[iidx], rgb, oidx + (yc + j) * 3);
				iidx++;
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

		// If samples are stored as their unsigned value minus 128, then y + 112 equals Y - 16, and
		// u and v equal U - 128 and V - 128.
		int y2 = y + 112;

		// These are the BT.601 coefficients scaled by 256, and adding 128 before >> 8 rounds. For
		// example, y2 = 112 and v = 0 give (33376 + 128) >> 8 = 130.
		int r = (298 * y2 + 409 * v + 128) >> 8;
		int g = (298 * y2 - 100 * u - 208 * v + 128) >> 8;
		int b = (298 * y2 + 516 * u + 128) >> 8;

		// Clamping before subtracting 128 keeps each value within -128..127, so the byte cast
		// never wraps.
		rgb[offset] = (byte) (clamp(r) - 128);
		rgb[offset + 1] = (byte) (clamp(g) - 128);
		rgb[offset + 2] = (byte) (clamp(b) - 128);
	}

	/**
	 * Trims integer values > 255 to 255 and clamps negative values to 0. It does not change any other value within the range 0 to 255.
	 * 
	 * @param val
	 *            Input value to clamp
	 * @return Clamped value, within the range of 0 to 255
	 */
	private static int clamp(int val) {
		return val < 0 ? 0 : (val > 255 ? 255 : val);
	}

}
