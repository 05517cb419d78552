/*
 * Runs recording for the current activity. updateActivity records it, and startRecording posts a
 * task to its root view that wraps the content in a TouchLayer, collects password fields, reads
 * fps, session id and quality from the configuration service and starts ScreenCaptureManager.
 * stopRecording pauses the timer and drops the secure views and web view. The running flag lets
 * start and stop be called repeatedly, each acting only when the state changes. Secure views and
 * the web view are kept here and re-sent to the manager whenever they change while running,
 * because the manager holds its own copy.
 */
package com.dalnorex.clicktalesdk.capture;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.api.ServiceFactory.ServiceType;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder extends BaseWorker {
    private ScreenCaptureManager captureManager;
    private ArrayList<WeakReference<View>> secureViews;
    private AtomicBoolean running = new AtomicBoolean(false);
    private String activityName = null;
    private WeakReference<Activity> activityRef;
    /**
     * Each privacy event is logged once per activity name, and updateActivity sets these flags.
     */
    private boolean showPasswordWarning = true;
    private boolean showSecureViewWarning = true;
    private WeakReference<WebView> webViewRef;

    public ScreenRecorder() {
        super(ServiceType.RECORDER);
        captureManager = new ScreenCaptureManager();
        secureViews = new ArrayList<>();
    }

    protected NoOpRecorderHandler createEventHandler() {
        return new NoOpRecorderHandler(this);
    }

    @Override
    protected ArrayList<Observer> getListeners() {
        return getObservers();
    }

    /**
     * The activity must be non-null, because its class name is read. Moving to a different
     * activity re-enables both privacy events, while a second call with the same name turns them
     * off.
     */
    public void updateActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (!TextUtils.equals(activityName, activity.getLocalClassName())) {
            showPasswordWarning = true;
            showSecureViewWarning = true;
            activityName = activity.getLocalClassName();
        } else {
            showPasswordWarning = false;
            showSecureViewWarning = false;
        }

    }

    public void startRecording() {
        if (running.get()) {
            return;
        }
        // updateActivity must have run first, since activityRef is read here.
        Activity activity = activityRef.get();
        if (null != activity) {
            // The work is posted to the root view so that view changes run on the UI thread.
            final View rootView = activity.getWindow().getDecorView().getRootView();
            // Set before posting, so a stopRecording that comes before the task runs clears it
            // and the task then starts nothing.
            running.set(true);

            rootView.post(new Runnable() {

                @Override
                public void run() {
                    if (!running.get()) {
                        return;
                    }
                    wrapViews(rootView);
                    maskPasswordFields(rootView);
                    SessionManager configuration = (SessionManager) ComponentRegistry.getInstance().getService(ServiceType.CONFIGURATION);
                    Logger.info("image quality: " +configuration.getRecordingQuality());
                    // The activity is read again because it may have been collected before the
                    // task ran.
                    Activity activity = activityRef.get();
                    if (null != activity) {
                        captureManager.setActivity(activity);
                        captureManager.startCapturing(configuration.getRecordingFps(), configuration.getSessionId(), configuration.getRecordingQuality());
                        // Passed after startCapturing so the manager snapshots the password fields
                        // just collected; the manager copies the list, so views added later are
                        // handed to it again by addSecureView and setWebView.
                        captureManager.setSecureViews(secureViews,webViewRef);
                        captureManager.startTimer();
                    }
                }
            });
        }
    }

    public void stopRecording() {
        if (!running.get()) {
            return;
        }
        // Clearing the list means the next start collects password fields afresh instead of adding
        // them twice. Views given to addSecureView must be added again after a stop.
        captureManager.pauseTimer();
        running.set(false);
        clearSecureViews();
        webViewRef=null;
    }

    /**
     * Inserts a TouchLayer between each single-child FrameLayout reached depth first and its
     * child, and does not search such a FrameLayout further. One whose child is already a
     * TouchLayer is left alone, so a second call does not wrap twice. The child is removed before
     * it goes into the layer because a view can have only one parent.
     */
    private void wrapViews(View child) {

        if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() == 1) {
            final View temp = ((FrameLayout) child).getChildAt(0);

            if (!(temp instanceof TouchLayer)) {
                TouchLayer touchLayer = new TouchLayer(child.getContext());

                touchLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ((FrameLayout) child).removeView(temp);
                touchLayer.addView(temp);
                ((FrameLayout) child).addView(touchLayer);
                Logger.info("AddView");
            }
        } else if (child instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child;
            for (int i = 0; i < parent.getChildCount(); i++) {
                wrapViews(parent.getChildAt(i));
            }
        }
    }

    /**
     * This function will keep the weak reference for all password fields, and it will log once
     * per activity.
     *
     * @param view This is the current view
     **/
    private void maskPasswordFields(View view) {
        // Recurses into every ViewGroup, so each matching EditText in the tree is added on every
        // startRecording.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int ii = 0; ii < group.getChildCount(); ii++) {
                View child = group.getChildAt(ii);
                maskPasswordFields(child);
            }
        } else if (view instanceof EditText) {
            EditText editText = (EditText) view;
            final int inputType = editText.getInputType();
            // The first two keep the input class bits and check whether the variation bits equal
            // 0x80 or 0xe0; the third checks for a number class with the password variation
            // (0x12). The other flags are ignored.
            if (inputType == (inputType & ~0xff0 | 0x80) ||
                    inputType == (inputType & ~0xff0 | 0xe0) ||
                    inputType == (inputType & ~0xfff | 0x12)) {
                addPasswordField(view);
            }
        }
    }

    /**
     * Public so callers can add fields the input-type check misses. It holds a weak reference, so
     * the list does not keep the view alive.
     */
    public void addPasswordField(View passwordField) {
        secureViews.add(new WeakReference<>(passwordField));
        if (showPasswordWarning) {
            DalnorexCore.getInstance().logEvent(EventType.PASSWORD_FIELDS, "Privacy", "Secure UITextField");
            showPasswordWarning = false;
        }

    }

    /**
     * The view is kept until stopRecording clears the list. While running, the whole list is
     * handed to the manager again, since the manager copied it at start; while stopped, the view
     * is passed on the next start.
     */
    public void addSecureView(View secureView) {
        secureViews.add(new WeakReference<>(secureView));
        if (running.get()) {
            captureManager.setSecureViews(secureViews, webViewRef);
        }
        if (showSecureViewWarning) {
            DalnorexCore.getInstance().logEvent(EventType.SECURE_VIEWS, "Privacy", "FRSecureViews");
            showSecureViewWarning = false;
        }
    }

    public void clearSecureViews() {
        if (secureViews == null) return;
        secureViews.clear();
    }

    /**
     * Replaces any earlier web view, and stopRecording sets it back to null.
     */
    public void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
        if (running.get()) {
            captureManager.setSecureViews(secureViews, webViewRef);
        }
    }

    @Override
    protected CaptureHandler createHandler() {
        return createEventHandler();
    }
}
