/*
 * Holds one static, non-final mask that any caller can read or reassign.
 */
package com.dalnorex.clicktalesdk.image.convert;

public class BufferConstants {
	public static int bufferMask = 0x1C00; // 1024 x 7 = 7168
}
