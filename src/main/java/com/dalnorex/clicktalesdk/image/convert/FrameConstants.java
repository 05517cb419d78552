/*
 * Holds one static, non-final mask, independent of the field in BufferConstants.
 */
package com.dalnorex.clicktalesdk.image.convert;

public class FrameConstants {
	
	public static int frameMask = 0x1C00; // 1024 x 7 = 7168

}
