package com.dalnorex.clicktalesdk.image.convert;

import static org.junit.Assert.assertArrayEquals;

import com.dalnorex.clicktalesdk.image.common.frame.Frame;

import org.junit.Test;

/**
 * Samples are stored as their value minus 128: grey (128, 128, 128) is 0, 0, 0 and BT.601 red
 * (Y 81, U 90, V 240) is -47, -38, 112.
 */
public class ConversionStagesTest {

    private static final byte[] GREY_RGB = {2, 2, 2};
    private static final byte[] RED_RGB = {127, -128, -128};

    private static Frame frame(int width, int height, byte[]... planes) {
        int[] sizes = new int[planes.length];
        return new Frame(width, height, planes, sizes, sizes);
    }

    private static Frame rgb(int width, int height) {
        return frame(width, height, new byte[width * height * 3]);
    }

    private static byte[] pixel(Frame rgb, int x, int y) {
        int offset = (y * rgb.getWidth() + x) * 3;
        return new byte[]{rgb.getPlane(0)[offset], rgb.getPlane(0)[offset + 1], rgb.getPlane(0)[offset + 2]};
    }

    @Test
    public void yuv420OddSizeGivesTheLastColumnAndRowTheirOwnChroma() {
        // 3 x 3 luma of red; chroma: [pair rows: cols 0-1, col 2], [last row: cols 0-1, col 2]
        byte[] y = new byte[9];
        java.util.Arrays.fill(y, (byte) -47);
        Frame target = rgb(3, 3);
        new Yuv420Converter().process(frame(3, 3, y, new byte[]{0, -38, 0, -38}, new byte[]{0, 112, 0, 112}), target);

        assertArrayEquals(RED_RGB, pixel(target, 2, 0));
        assertArrayEquals(RED_RGB, pixel(target, 2, 1));
        assertArrayEquals(RED_RGB, pixel(target, 2, 2));
        assertArrayEquals(new byte[]{-52, -52, -52}, pixel(target, 0, 2));
    }

    @Test
    public void yuv420GreyStaysGrey() {
        Frame target = rgb(2, 2);
        new Yuv420Converter().process(frame(2, 2, new byte[4], new byte[1], new byte[1]), target);

        for (int i = 0; i < 4; i++) {
            assertArrayEquals(GREY_RGB, pixel(target, i % 2, i / 2));
        }
    }

    @Test
    public void yuv422PairsShareOneChromaSample() {
        byte[] y = {0, 0, -47, -47, -47, -47, 0, 0};
        Frame target = rgb(4, 2);
        new Yuv422Converter().process(frame(4, 2, y, new byte[]{0, -38, -38, 0}, new byte[]{0, 112, 112, 0}), target);

        assertArrayEquals(GREY_RGB, pixel(target, 1, 0));
        assertArrayEquals(RED_RGB, pixel(target, 2, 0));
        assertArrayEquals(RED_RGB, pixel(target, 1, 1));
        assertArrayEquals(GREY_RGB, pixel(target, 3, 1));
    }

    @Test
    public void downsamplerAveragesRowPairsRoundingUpAndDropsAnOddLastRow() {
        byte[] u = {3, -3, 4, -2, 10, 10, 20, 21, 99, 99};
        byte[] v = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Frame source = new Frame(2, 2, new byte[][]{{1, 2, 3, 4}, u, v}, new int[]{2, 2, 2}, new int[]{2, 5, 5});
        Frame target = new Frame(2, 2, new byte[][]{new byte[4], new byte[4], new byte[4]}, null, null);
        new ChromaDownsampler().process(source, target);

        assertArrayEquals(new byte[]{1, 2, 3, 4}, target.getPlane(0));
        assertArrayEquals(new byte[]{4, -2, 15, 16}, target.getPlane(1));
    }

    @Test
    public void upsamplerPadsEachRowWithItsOwnLastValueAndDoublesChromaRows() {
        byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
        Frame target = frame(6, 4, new byte[24], new byte[12], new byte[12]);
        new ChromaUpsampler().process(frame(4, 2, y, new byte[]{10, 20}, new byte[]{30, 40}), target);

        assertArrayEquals(new byte[]{1, 2, 3, 4, 4, 4, 5, 6, 7, 8, 8, 8, 5, 6, 7, 8, 8, 8, 5, 6, 7, 8, 8, 8}, target.getPlane(0));
        assertArrayEquals(new byte[]{10, 20, 20, 10, 20, 20, 10, 20, 20, 10, 20, 20}, target.getPlane(1));
        assertArrayEquals(new byte[]{30, 40, 40, 30, 40, 40, 30, 40, 40, 30, 40, 40}, target.getPlane(2));
    }
}
