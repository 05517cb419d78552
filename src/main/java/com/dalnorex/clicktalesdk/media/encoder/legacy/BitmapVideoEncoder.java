package com.dalnorex.clicktalesdk.media.encoder.legacy;

import android.graphics.Bitmap;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;

/**
 * Encodes bitmaps into an .mp4 file with JCodec, for devices without the MediaCodec path.
 */
public class BitmapVideoEncoder {

    private final AndroidSequenceEncoder encoder;

    private BitmapVideoEncoder(AndroidSequenceEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * rate is frames per second, so 30 encoded frames at rate 10 make three seconds. finish must
     * run before the .mp4 file is complete.
     */
    public static BitmapVideoEncoder create(File output, int rate) throws IOException {
        return new BitmapVideoEncoder(AndroidSequenceEncoder.createSequenceEncoder(output, rate));
    }

    public void encodeFrame(Bitmap bitmap) throws IOException {
        encoder.encodeImage(bitmap);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
