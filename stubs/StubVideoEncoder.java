/*
 * Stand-in for the device's hardware video encoder, which Robolectric does not have. It lists one
 * encoder for video/avc in MediaCodecList, and a shadow of MediaCodec that gives the encoder an
 * input surface to draw on and hands out one output sample per drawn frame (the frame's raw
 * pixels: no compression), the format change first and end of stream after
 * signalEndOfInputStream. Robolectric's own MediaMuxer writes the file. The example and the tests
 * install it: call install() and add ShadowEncoder to @Config's shadows.
 */
package com.dalnorex.clicktalesdk.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class StubVideoEncoder {

    public static final String NAME = "stub.avc.encoder";

    public static void install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    @Implements(MediaCodec.class)
    public static class ShadowEncoder {
        private static final int OUTPUT_BUFFERS = 4;

        private final ByteBuffer[] outputBuffers = new ByteBuffer[OUTPUT_BUFFERS];
        private final ArrayDeque<ByteBuffer> samples = new ArrayDeque<>();
        private MediaFormat format;
        private int frameRate;
        private int next;
        private long frames;
        private boolean formatSent;
        private boolean endOfInput;
        private boolean endSent;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        }

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.format = format;
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        @Implementation
        protected Surface createInputSurface() {
            return new InputSurface(this);
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected ByteBuffer[] getOutputBuffers() {
            return outputBuffers;
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            return format;
        }

        @Implementation
        protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (!formatSent) {
                formatSent = true;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            if (!samples.isEmpty() || (endOfInput && !endSent)) {
                int index = next++ % OUTPUT_BUFFERS;
                ByteBuffer sample = samples.poll();
                if (sample == null) {
                    endSent = true;
                    sample = ByteBuffer.allocate(0);
                }
                outputBuffers[index] = sample;
                long time = frames * 1000000L / Math.max(frameRate, 1);
                info.set(0, sample.remaining(), time, sample.remaining() == 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                frames++;
                return index;
            }
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            outputBuffers[index] = null;
        }

        @Implementation
        protected synchronized void signalEndOfInputStream() {
            endOfInput = true;
        }

        @Implementation
        protected void stop() {
        }

        @Implementation
        protected void release() {
        }

        synchronized void onFrame(Bitmap frame) {
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.flip();
            samples.add(pixels);
        }
    }

    /**
     * The encoder's input surface: a bitmap of the configured size, handed to the encoder on each post.
     */
    static class InputSurface extends Surface {
        private final ShadowEncoder encoder;
        private final Bitmap frame;

        InputSurface(ShadowEncoder encoder) {
            this.encoder = encoder;
            frame = Bitmap.createBitmap(encoder.format.getInteger(MediaFormat.KEY_WIDTH),
                    encoder.format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            encoder.onFrame(frame);
        }

        @Override
        public void release() {
            frame.recycle();
        }
    }
}
