package com.dalnorex.clicktalesdk.image.convert;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;

/**
 * Up-samples a frame to the target dimensions: the Y plane is copied and padded to the target size, the U and V planes are expanded
 * vertically by a factor of two.
 */
public class ChromaUpsampler implements ConversionStage {
	
	public ChromaUpsampler() {
		super();
	}

	/**
	 * Up-samples the Y, U and V planes of the source into the target (see {@link ChromaUpsampler} for details).
	 */
	@Override
	public void process(Frame source, Frame target) {
		// Process Y plane
		upsampleRows(source.getPlane(0), target.getPlane(0), source.getWidth(), target.getWidth(), target.getHeight());

		// Process U plane, even rows
		upsamplePlane(source.getPlane(1), target.getPlane(1), 0, 0, 1, 2, source.getWidth() >> 1, target.getWidth() >> 1,
				source.getHeight() >> 1, target.getHeight());
		
		// Process U plane, odd rows
		upsamplePlane(source.getPlane(1), target.getPlane(1), 0, 1, 1, 2, source.getWidth() >> 1, target.getWidth() >> 1,
				source.getHeight() >> 1, target.getHeight());

		// Process V plane, even rows
		upsamplePlane(source.getPlane(2), target.getPlane(2), 0, 0, 1, 2, source.getWidth() >> 1, target.getWidth() >> 1,
				source.getHeight() >> 1, target.getHeight());
				
		// Process V plane, odd rows
		upsamplePlane(source.getPlane(2), target.getPlane(2), 0, 1, 1, 2, source.getWidth() >> 1, target.getWidth() >> 1,
				source.getHeight() >> 1, target.getHeight());
	}

	/**
	 * Generic method to up-sample a plane. Source values are written to every xfactor-th column of the target, starting at (xoffs, yoffs),
	 * and yfactor - 1 rows are skipped after each written row.
	 * 
	 * If the source does not fill the target, the last column and/or row are replicated to fill the output image.
	 * 
	 * @param source
	 *            Source plane to upscale
	 * @param target
	 *            Target array where to write the final result
	 * @param xoffs
	 *            Offset along x to write from
	 * @param yoffs
	 *            Offset along y to write from
	 * @param xfactor
	 *            Horizontal upscaling factor
	 * @param yfactor
	 *            Vertical upscaling factor
	 * @param sw
	 *            Source plane width
	 * @param tw
	 *            Target plane width
	 * @param sh
	 *            Source plane height
	 * @param th
	 *            Target plane height
	 */
	private static final void upsamplePlane(byte[] source, byte[] target, int xoffs, int yoffs, int xfactor, int yfactor, int sw, int tw,
			int sh, int th) {
		// First fill in the rows covered by the source. While doing so
		// also fill in the right-most columns for each row
		int tidx = xoffs + yoffs * tw;
		int sidx = 0;
		int i, j;
		// Each source row lands in every yfactor-th target row. With yfactor 2 and yoffs 1, source
		// row 0 goes to target row 1 and row 1 goes to row 3.
		for (i = 0; i < sh; i++) {
			for (j = 0; j < sw; j++) {
				target[tidx] = source[sidx++];
				tidx += xfactor;
			}
			// The rest of the row is padded with the previous written value. For example, sw 3, tw
			// 5 and xfactor 1 fill columns 3 and 4 from column 2.
			for (j = sw * xfactor; j < tw; j += xfactor) {
				target[tidx] = target[tidx - xfactor];
				tidx += xfactor;
			}

			// skip to the next row
			tidx += (yfactor - 1) * tw;
		}

		// Now replicate the last row
		int tbidx = tidx - yfactor * tw;
		// Each remaining row of the same parity copies the last written row, which sits yfactor
		// rows behind tidx. This requires sh of at least 1; otherwise tbidx falls before the plane
		// start.
		for (i = sh * yfactor; i < th; i += yfactor) {
			for (j = 0; j < tw; j += xfactor) {
				target[tidx] = target[tbidx + j];
				tidx += xfactor;
			}

			// skip to the next row
			tidx += (yfactor - 1) * tw;
		}
	}

	/**
	 * Copies a plane into a target of equal or larger dimensions. Columns beyond the source width are filled with the last value
	 * of the same row, rows beyond the source rows are copies of the last copied row.
	 * 
	 * @param source
	 *            Array containing the real data
	 * @param target
	 *            Array to copy to
	 * @param width
	 *            Source width
	 * @param twidth
	 *            Target width
	 * @param theight
	 *            Target height
	 */
	private static void upsampleRows(byte[] source, byte[] target, int width, int twidth, int theight) {
		// The number of source rows follows from the array length
		int rows = source.length / width;

		int tidx = 0;
		int sidx = 0;
		int i, j;
		// The source length should be a whole multiple of width, because any trailing partial row
		// is dropped. A width of 0 throws ArithmeticException in the division above.
		for (i = 0; i < rows; i++) {
			for (j = 0; j < width; j++) {
				target[tidx++] = source[sidx++];
			}
			for (j = width; j < twidth; j++) {
				target[tidx++] = source[sidx - 1];
			}
		}

		// Now replicate the last row
		int tbidx = (rows - 1) * twidth;
		// Extra rows copy row rows - 1, so at least one full source row must exist.
		for (i = rows; i < theight; i++) {
			for (j = 0; j < twidth; j++) {
				target[tidx++] = target[tbidx + j];
			}
		}
	}

}
