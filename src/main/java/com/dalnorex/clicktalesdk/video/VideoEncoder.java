package com.dalnorex.clicktalesdk.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.dalnorex.clicktalesdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class VideoEncoder {
    private static final int IFRAME_INTERVAL = 10;
    private SurfaceDrawer surfaceDrawer;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int trackIndex;
    /**
     * Static, so every encoder shares the rate last passed to encodeFrames.
     */
    private static int frameRate;
    private boolean muxerStarted;
    private int writtenFrames;

    /**
     * Generates the presentation time for frame N, in microseconds.
     */
    private static long computePresentationTime(int frameIndex) {
        // Microseconds per frame index, e.g. frame 15 at 30 fps is 500000 µs.
        return frameIndex * 1000000L / frameRate;
    }

    private static class SurfaceDrawer {
        private Surface surface;

        public SurfaceDrawer(Surface s) {
            if (s == null)
                throw new NullPointerException();
            this.surface = s;
        }

        public void drawBitmap(Bitmap bitmap) {
            Canvas canvas = surface.lockCanvas(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            canvas.drawBitmap(bitmap, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }

        public void release() {
            surface.release();
            surface=null;
        }

    }

    /**
     * Returns the first encoder listing the mime type, or null; LOLLIPOP and above use the
     * MediaCodecList instance API, older versions the static index API.
     */
    private static MediaCodecInfo findEncoder(String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] infos = codecList.getCodecInfos();
            for (MediaCodecInfo mi : infos) {
                if (mi.isEncoder()) {
                    String[] types = mi.getSupportedTypes();
                    for (String type : types) {
                        if (type.equalsIgnoreCase(mime)) {
                            return mi;
                        }
                    }
                }
            }
        } else {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
                if (mi.isEncoder()) {
                    String[] types = mi.getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equalsIgnoreCase(mime)) {
                            return mi;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first frame's decoded size sets the encoder dimensions for every frame; an empty array
     * writes nothing.
     */
    public void encodeFrames(File[] frames, int fps, File output) {
        if (frames.length == 0) return;
        frameRate = fps;
        try {
            Bitmap bm = BitmapFactory.decodeFile(frames[0].getAbsolutePath());
            int dw = bm.getWidth();
            int dh = bm.getHeight();
            bm.recycle();

            setupEncoder(output, dw, dh);

            for (int j = 0; j < frames.length; j++) {
                // Drains pending output before each frame is drawn, so the encoder's output
                // buffers do not fill up and stall input.
                drainEncoder(false);
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inScaled = false;
                Bitmap frame = BitmapFactory.decodeFile(frames[j].getAbsolutePath(), ops);
                surfaceDrawer.drawBitmap(frame);
                frame.recycle();
            }

            // Signals end of stream and waits for it so the muxer receives the final frames before
            // release.
            drainEncoder(true);

        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException, and release still runs in finally.
            throw new RuntimeException("Error encoding: " + e.getMessage(), e);
        } finally {
            try {
                release();
            } catch (Exception e) {
                throw new RuntimeException("Error releasing encoder: " + e.getMessage());
            }
        }
    }

    private void setupEncoder(File output, int width, int height) {
        bufferInfo = new MediaCodec.BufferInfo();
        String mime = "video/avc";
        //Choose a codec and create it.
        MediaCodecInfo codecInfo = findEncoder(mime);
        if (codecInfo == null) throw new RuntimeException("Unable to find an appropriate codec for " + mime);
        //Prepare the format the will be used to setup the encoder.
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // Surface input means frames are drawn through the canvas rather than queued as raw
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
        // Requests a key frame every 10 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        //Create the codec with the selected encoder.
        try {
            codec = MediaCodec.createByCodecName(codecInfo.getName());
        } catch (IOException e) {
            throw new RuntimeException("Unable to create encoder: " + e.getMessage());
        }
        //Setup the surface drawer to paint frames on the encoder's input surface.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must be called after configure and before start.
        surfaceDrawer = new SurfaceDrawer(codec.createInputSurface());
        codec.start();
        //Create the MediaMuxer to create the video from NAL packets.
        try {
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
        // The track is added and the muxer started only when the encoder reports its output
        // format.
        trackIndex = -1;
        muxerStarted = false;
        writtenFrames = 0;
    }

    /**
     * Extracts all pending data from the encoder and forwards it to the muxer.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     * <p>
     * We're just using the muxer to get a .mp4 file (instead of a raw H.264 stream).  We're
     * not recording audio.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) codec.signalEndOfInputStream();
        int outputBufferIndex;
        int TIMEOUT_USEC = 10000;
        int retryCount = 0;
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Logger.info("no output available, spinning to await EOS");
                    // With end of stream set, waits up to 1000 timeouts of 10 ms each, about 10
                    // seconds, before giving up.
                    retryCount++;
                    if (retryCount > 1000)
                        throw new RuntimeException("no output buffers available");
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                retryCount = 0;
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                retryCount = 0;
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted)
                    throw new RuntimeException("format changed twice");
                MediaFormat newFormat = codec.getOutputFormat();
                Logger.info("encoder output format changed: " + newFormat);

                // now that we have the output format, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (outputBufferIndex < 0) {
                retryCount = 0;
                Logger.error("unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
            } else { // outputBufferIndex >= 0
                retryCount = 0;

                ByteBuffer encodedData = encoderOutputBuffers[outputBufferIndex];
                if (encodedData == null)
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex +
                            " was null");
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Logger.info("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Codec config data already reached the muxer through the output format, so
                    // zeroing the size keeps it from being written as a sample.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted)
                        throw new RuntimeException("muxer hasn't started");
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    // Each sample gets the time of its own frame index, counted over the
                    // samples written, not the buffer's own time.
                    bufferInfo.presentationTimeUs = computePresentationTime(writtenFrames++);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }

                // Each dequeued buffer must be released back to the codec, or the encoder runs out
                // of output buffers.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Logger.error("reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Stops the codec before releasing the surface and muxer; each field is nulled so a repeat
     * call does nothing.
     */
    private void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (surfaceDrawer != null) {
            surfaceDrawer.release();
            surfaceDrawer = null;
        }

        if (muxer != null) {
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

}
