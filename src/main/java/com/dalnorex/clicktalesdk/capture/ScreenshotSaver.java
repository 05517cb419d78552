/*
 * Writes frames one at a time on its own background HandlerThread. save stores the bitmap, hidden
 * rectangles and name in fields and posts itself. run passes the bitmap, current quality and
 * rectangles to ImageUtils.scaleBitmap, writes the result under the directory with saveFrame, then
 * marks the saver idle. While a write is pending, save drops any new frame.
 */
package com.dalnorex.clicktalesdk.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.dalnorex.clicktalesdk.utils.ImageUtils;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenshotSaver implements Runnable {

    private Handler handler;
    private AtomicBoolean idle = new AtomicBoolean(true);
    private Bitmap bitmap;
    private String fileName;
    private ArrayList<Rect> hiddenRects;
    private ImageQuality quality;

    private String directory;

    public ScreenshotSaver() {
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public void setQuality(ImageQuality quality) {
        this.quality = quality;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Synchronized so two callers cannot both see idle. A frame that arrives while the previous
     * one is still being written is logged and lost, not queued.
     */
    public synchronized void save(Bitmap bitmap, ArrayList<Rect> hiddenRects, String fileName) {
        if (idle.get()) {
            idle.set(false);
            this.bitmap = bitmap;
            this.fileName = fileName;
            this.hiddenRects = hiddenRects;
            handler.post(this);
        } else {
            Logger.info("Save screen " + bitmap + " skipped");
        }
    }

    @Override
    public void run() {
        // The bitmap is a copy of the view's drawing cache, or null when the view had none, so
        // it is checked here.
        if (bitmap != null && !bitmap.isRecycled()) {
            ImageUtils.saveFrame(ImageUtils.scaleBitmap(bitmap, this.quality, hiddenRects), this.directory, fileName);
        }
        idle.set(true);
    }
}
