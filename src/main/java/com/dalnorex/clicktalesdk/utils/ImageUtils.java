/*
 * Bitmap helpers for screen captures. They pick a scale factor from ImageQuality, downscale
 * captures while blacking out given regions, and save frames as JPEG under the recorder directory.
 * scaleBitmap applies the same getScaleFactor result to both the bitmap and the mask rectangles,
 * so the masks line up with the scaled image.
 */
package com.dalnorex.clicktalesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.capture.ImageQuality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUtils {

    /**
     * Filled from the default display on the first getScaleFactor call and not refreshed here, so
     * later display size changes are not picked up by this code.
     */
    public static Point screenSize = null;


    /**
     * Divides a target height by the screen height. Null and unlisted qualities fall back to the
     * LOW target of 320. On a 1920-pixel-tall screen, MEDIUM gives 500/1920, about 0.26.
     */
    public static double getScaleFactor(ImageQuality quality) {
        if (screenSize == null) {
            WindowManager wm = (WindowManager)DalnorexCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }
        int screenHeight = screenSize.y;
        if (quality == null) {
            return 320.0 / screenHeight;
        }
        switch (quality) {
            case LOW:
                return 320.0 / screenHeight;
            case MEDIUM:
                return 500.0 / screenHeight;
            case HIGH:
                return 1000.0 / screenHeight;
            default:
                return 320.0 / screenHeight;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, ImageQuality quality, ArrayList<Rect> blackRects) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        double scaleFactor = getScaleFactor(quality);
        int newWidth = (int)(origWidth * scaleFactor);
        // Adding width % 2 rounds an odd size up to the next even one: 331 becomes 332, while 330
        // stays.
        newWidth += newWidth % 2;
        int newHeight = (int)(origHeight * scaleFactor);
        newHeight += newHeight % 2;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // createScaledBitmap can hand back the input itself when the size is unchanged. Copying
        // gives a separate mutable bitmap, so the masking below never draws on the caller's image.
        if (scaled == bitmap) {
            scaled = bitmap.copy(bitmap.getConfig(), true);
        }
        if (blackRects != null && !blackRects.isEmpty()) {
            // The caller's Rect objects are scaled in place, so they hold scaled coordinates after
            // this call.
            for (Rect r : blackRects) {
                r.left = (int)(r.left * scaleFactor);
                r.top = (int)(r.top * scaleFactor);
                r.right = (int)(r.right * scaleFactor);
                r.bottom = (int)(r.bottom * scaleFactor);
            }
            maskRects(scaled, blackRects);
        }
        return scaled;
    }


    public static void saveFrame(Bitmap bitmap, String prefix, String suffix) {
        // Writes prefix/suffix.jpg under the recorder directory at JPEG quality 100. After a
        // successful write the bitmap is recycled, so the caller must not use it again. If the
        // folder cannot be made, the frame is dropped silently; on an IOException the error is
        // only logged and the bitmap is not recycled.
        File dir = new File(FileUtils.getRecorderDir().getAbsolutePath() + "/" + prefix + "/");
        if(!dir.isDirectory()) {
            if(!dir.mkdirs()) return;
        }
        try {
            File file = new File(dir, suffix + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            bitmap.recycle();
        } catch (IOException e) {
            Logger.error("Error saving frame: " + e.getMessage());
        }
    }


    public static void maskRects(Bitmap bitmap, ArrayList<Rect> rects) {
        for (Rect r : rects) {
            // Each rectangle is filled black with Paint's default fill style, covering its whole
            // area on the bitmap.
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStrokeWidth(10);
            c.drawRect(r, p);
        }
    }

}
