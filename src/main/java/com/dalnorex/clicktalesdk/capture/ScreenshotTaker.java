/*
 * Captures one screen at a time on the main thread and reports it together with the rectangles to
 * hide. takeScreenshot stores the activity, name, secure views and web view and posts itself to
 * the main looper. run draws the root view, but when a web view is set on KitKat or later it first
 * asks the page through JavaScript for elements marked to hide. Secure view positions and scaled
 * web rectangles are collected, stretched vertically and handed to the callback with a bitmap
 * copy. The idle flag keeps at most one capture pending, so calls in between are skipped.
 */
package com.dalnorex.clicktalesdk.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenshotTaker implements Runnable{
    //region props

    private float density;

    private WebView webView;
    private Activity activity;
    private Handler mainHandler;
    private ScreenshotCallback callback;
    private ArrayList<WeakReference<View>> secureViews;
    private String screenName;
    /**
     * Shared by all instances and used only to parse the JavaScript result.
     */
    private static Gson gson;

    /**
     * Filled from the last JavaScript result and reset at the start of each run, so a run without
     * a web view never reuses old regions.
     */
    private ArrayList<HiddenRegion> hiddenRegions;
    /**
     * False from takeScreenshot until the capture finishes; with a web view, that is when the
     * JavaScript callback runs.
     */
    private AtomicBoolean idle = new AtomicBoolean(true);
    //endregion

    //region C'tor
    static {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }
    public ScreenshotTaker(ScreenshotCallback callback) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
        Context context = DalnorexCore.getInstance().getContext();
        // Kept as a float, so a density of 2.625 scales web rectangles by 2.625.
        density = context.getResources().getDisplayMetrics().density;
    }
    //endregion

    //region Public
    public synchronized void takeScreenshot(Activity activity, String screenName, ArrayList<WeakReference<View>> secureViews, WeakReference<WebView> webViewRef){
        if (idle.get()) {
            idle.set(false);
            this.screenName = screenName;
            this.activity = activity;
            this.secureViews = secureViews;
            if (webViewRef != null) {
                // The web view is resolved now, so one collected before run is treated as absent.
                this.webView = webViewRef.get();
            } else {
                this.webView = null;
            }
            mainHandler.post(this);
        } else {
            Logger.info("Taking screen " + screenName + " skipped, last screen did't run yet");
        }
    }

    @Override
    public synchronized void run() {
        hiddenRegions = null;
        final View rootView = activity.getWindow().getDecorView().getRootView();
        activity = null; // clean activity ref to avoid leak
        if (rootView != null) {
            boolean started = false;
            // With a web view, capture is deferred to the JavaScript callback and started is true,
            // so the direct capture below is skipped.
            if (webView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                started = true;
                webView.evaluateJavascript(JS,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                handleResult(value);
                            }

                            public void handleResult(String result) {
                                // evaluateJavascript hands back the script's string JSON-encoded
                                // with surrounding quotes. A result that is null, shorter than
                                // three characters or the text null skips this frame but frees the
                                // taker, while an empty list arrives as four characters and still
                                // captures.
                                if (result != null && result.length() > 2 && !result.equals("null")) {

                                    try {
                                        // Strips the outer quotes. The rest uses the unquoted keys
                                        // l, t, r and b, which Gson reads leniently and maps
                                        // through HiddenRegion's SerializedName names.
                                        result = result.substring(1, result.length() - 1);

                                        hiddenRegions = gson.fromJson(result, new TypeToken<ArrayList<HiddenRegion>>() {
                                        }.getType());
                                        captureAndSave(rootView);
                                    } catch (Exception e) {
                                        Logger.info("Error parsing JS response: " + e.getMessage());
                                    } finally {
                                        // The flag is freed even when parsing or capture throws,
                                        // so later ticks are not blocked.
                                        idle.set(true);
                                    }
                                } else {
                                    idle.set(true);
                                }
                            }
                        });
            }
            if (!started) {
                captureAndSave(rootView);
                idle.set(true);
            }
        }
    }
    //endregion

    //region Private
    private void captureAndSave(View rootView) {
        ArrayList<Rect> blockRects = collectHiddenRects();
        Bitmap bitmap = drawViewToBitmap(rootView);

        callback.onScreenshotReady(bitmap, blockRects, this.screenName);
    }
    //region hidden rects
    private ArrayList<Rect> collectHiddenRects() {

        // Secure views come first and web regions second, and all of them are widened together.
        ArrayList<Rect> rects = new ArrayList<>();

        addSecureViewRects(rects);
        addWebHiddenRects(rects);

        // add additional space.
        expandRects(rects, 0, 0.3f);


        return rects;
    }

    /**
     * The list is the manager's copy, so removing collected references here prunes that copy, not
     * the recorder's list. Each rectangle is the view's screen position plus its current width and
     * height.
     */
    private void addSecureViewRects(ArrayList<Rect> rects) {
        if (secureViews == null || secureViews.isEmpty()) {
            return;
        }
        // iterate over all privacy elements
        for (Iterator<WeakReference<View>> iterator = secureViews.iterator(); iterator.hasNext(); ) {
            WeakReference<View> secureView = iterator.next();
            View view = secureView.get();
            // Make sure its not null.
            if (view != null) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Rect viewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                rects.add(viewRect);
            } else {
                iterator.remove();
            }

        }
    }

    private void addWebHiddenRects(ArrayList<Rect> rects) {
        // Regions are relative to the web view's viewport, so each edge is scaled to pixels and
        // shifted by the web view's screen position. With density 2 and the web view at (0, 300),
        // l 10 and t 50 give left 20 and top 400.
        if (webView == null || hiddenRegions == null || hiddenRegions.isEmpty()) return;

        int[] location = new int[2];
        webView.getLocationOnScreen(location);

        for (HiddenRegion region : hiddenRegions) {
            Rect viewRect = new Rect(location[0] + (int) (density * region.left), location[1] + (int) (density * region.top), location[0] + (int) (density * region.right), location[1] + (int) (density * region.bottom));
            rects.add(viewRect);
        }
    }

    /**
     * Each edge moves outward by the given fraction of the rectangle's size, but edges at or below
     * zero stay put. Called with 0 and 0.3, a rectangle with top 100 and bottom 200 becomes 70 to
     * 230, and its left and right are unchanged.
     */
    private void expandRects(ArrayList<Rect> rects, float horizontally, float vertically) {
        for (Rect r : rects) {
            int width = r.width();
            int height = r.height();

            r.left = r.left > 0 ? (int) (r.left - width * horizontally) : r.left;
            r.right = r.right > 0 ? (int) (r.right + width * horizontally) : r.right;
            r.top = r.top > 0 ? (int) (r.top - height * vertically) : r.top;
            r.bottom = r.bottom > 0 ? (int) (r.bottom + height * vertically) : r.bottom;
        }
    }
    //endregion
    private Bitmap drawViewToBitmap(View view) {
        // The cache stays enabled after this call, so later captures reuse it.
        if (!view.isDrawingCacheEnabled()) {
            view.setDrawingCacheEnabled(true);
        }
        // The drawing cache is reused between calls, so the saver gets a copy that a redraw
        // cannot change or recycle while it is scaled and written.
        Bitmap bitmap = view.getDrawingCache();

        return bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false);
    }
    //endregion

    //region HiddenRegion model
    public static class HiddenRegion {
        /**
         * Edges in CSS pixels, keyed by the single letters the script writes.
         */
        @SerializedName("l")
        public float left;
        @SerializedName("t")
        public float top;
        @SerializedName("r")
        public float right;
        @SerializedName("b")
        public float bottom;
    }
    //endregion

    //region consts
    private static final String JS = "function ct(){"+
            "var ans = '[';"+
            "var x = document.getElementsByClassName('dalnorex-hide');var i;" +
            "for (i = 0; i < x.length; i++) {" +
            "var rect = x[i].getBoundingClientRect();"+
            "ans = ans + \"{l:\";" +
            "ans = ans + rect.left;" +
            "ans = ans + \",t:\";" +
            "ans = ans + rect.top;" +
            "ans = ans + \",r:\";" +
            "ans = ans + rect.right;" +
            "ans = ans + \",b:\";" +
            "ans = ans + rect.bottom;" +
            "ans = ans + \"}\";" +
            "if (i<x.length-1) {" +
            "ans = ans + \",\";" +
            "}" +
            "}" +
            "ans = ans + \"]\";" +
            "return ans;" +
            "}; ct();";

    /**
     * Implemented by ScreenCaptureManager, which passes each frame to the saver, and called on the
     * main thread.
     */
    public interface ScreenshotCallback {

        /**
         * callback for getting a {@link Bitmap} of current screen
         *
         * @param bitmap      - The actual screenshot
         * @param hiddenRects - This should be merged with bitmap in order to hide what needed be hidden.
         * @param screenName  - The default name of this screen.
         */
        void onScreenshotReady(Bitmap bitmap, ArrayList<Rect> hiddenRects, String screenName);
    }
    //endregion

}
