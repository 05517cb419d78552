/*
 * Drives periodic capture. A RepeatingTask calls onTick on each interval, and onTick asks
 * ScreenshotTaker for a shot of the current activity along with the secure views and web view. The
 * taker calls back onScreenshotReady, which passes the frame to ScreenshotSaver. Callers must call
 * setActivity and startCapturing before startTimer: startTimer does nothing without a timer, and
 * onTick does nothing without an activity.
 */
package com.dalnorex.clicktalesdk.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dalnorex.clicktalesdk.core.RepeatingTask;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Takes screenshots of the current activity at a fixed rate and passes them to the saver.
public class ScreenCaptureManager implements ScreenshotTaker.ScreenshotCallback, RepeatingTask.TickListener {

    private WeakReference<Activity> activityRef;
    RepeatingTask timer;
    private String sessionName;
    int counter = 0;
    private ScreenshotTaker screenshotTaker;
    private ScreenshotSaver imageSaver;
    private ArrayList<WeakReference<View>> secureViewRefs;
    private WeakReference<WebView> webViewRef;

    public ScreenCaptureManager() {
        screenshotTaker = new ScreenshotTaker(this);
        imageSaver = new ScreenshotSaver();
    }

    /**
     * The interval is 1000 divided by fps, cast to int, so fps 2 gives 500 ms and fps 3 gives 333
     * ms. A new session name resets the counter and the saver's directory, while the same name
     * keeps the numbering. An existing timer is stopped and left stopped, so startTimer must
     * follow.
     */
    public void startCapturing(double fps, String sessionName, ImageQuality quality) {
        if (this.sessionName == null || !TextUtils.equals(this.sessionName, sessionName)) {
            this.sessionName = sessionName;
            counter = 0;
            imageSaver.setDirectory(sessionName);
        }
        imageSaver.setQuality(quality);
        if (timer == null) {
            timer = new RepeatingTask(this, (int) (1000 / fps), Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } else {
            timer.stop();
            timer.setInterval((int) (1000 / fps));
        }
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void startTimer() {
        if (timer == null) {
            return;
        }
        timer.start(true);
    }

    public void pauseTimer() {
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    public void onTick() {
        if (activityRef != null) {
            counter++;
            if (counter % 10 == 0) {
                Logger.info("Periodic update: TakeScreenTaskManager is currently running");
            }

            Activity activity = activityRef.get();
            if (null != activity) {
                // The counter names each frame, so the seventh tick in ui.MainActivity gives
                // ui.MainActivity_7. It rises even on ticks where the activity has been collected.
                String screenName = activity.getLocalClassName() + "_" + counter;
                screenshotTaker.takeScreenshot(activity, screenName, secureViewRefs, webViewRef);
            }
        }
    }


    @Override
    public void onScreenshotReady(Bitmap bitmap, ArrayList<Rect> hiddenRects, String screenName) {
        imageSaver.save(bitmap, hiddenRects, screenName);
    }
    public void setSecureViews(ArrayList<WeakReference<View>> secureViews, WeakReference<WebView> webViewRef) {
        this.secureViewRefs = new ArrayList<>(secureViews);
        this.webViewRef = webViewRef;
    }

}
