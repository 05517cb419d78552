/*
 * Runs the SDK's end-of-session work on a background HandlerThread. The static scheduleSend and
 * scheduleRetry helpers start it with an action, a delay and an attempt count as intent extras.
 * onStartCommand turns each start request into a delayed message, and a newer request of the same
 * kind replaces one still pending. The handler either stops the session, encodes and uploads video
 * and uploads events, or only retries the video upload, and then calls stopSelf with that
 * request's start id. onTaskRemoved logs a termination event through the core singleton.
 */
package com.dalnorex.clicktalesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.events.EventModule;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.utils.Logger;
import com.dalnorex.clicktalesdk.video.VideoUploader;

/**
 * Background service that finishes the session and uploads pending video and events,
 * also after the app's task was removed.
 */
public class CTService extends Service {
    /**
     * Each value serves both as the intent's action extra and as Message.what, so the handler can
     * tell the two jobs apart.
     */
    private static final int ACTION_FINALIZE = 1;
    private static final int ACTION_RETRY_UPLOAD = 2;

    /**
     * Intent extra keys, read back in onStartCommand.
     */
    private static final String PARAM_DELAY = "extra_delay";
    private static final String PARAM_ACTION = "action_type";
    private static final String PARAM_ATTEMPT_NUMBER = "extra_attempt";

    private ServiceHandler handler;
    private Looper looper;

    /**
     * Requests the full finalize job after delay milliseconds. It relies on DalnorexCore.start
     * having set the context, since getContext returns that field.
     */
    public static void scheduleSend(long delay) {
        Intent service = new Intent(
                DalnorexCore.getInstance().getContext(),
                CTService.class);
        service.putExtra(PARAM_ACTION, ACTION_FINALIZE);
        service.putExtra(PARAM_DELAY, delay);
        DalnorexCore.getInstance().getContext().startService(service);
    }

    /**
     * Requests only a video upload after delay milliseconds; attempt reaches
     * VideoUploader.startUpload as its retry count.
     */
    public static void scheduleRetry(long delay, int attempt) {
        Intent service = new Intent(
                DalnorexCore.getInstance().getContext(),
                CTService.class);

        service.putExtra(PARAM_ACTION, ACTION_RETRY_UPLOAD);
        service.putExtra(PARAM_DELAY, delay);
        service.putExtra(PARAM_ATTEMPT_NUMBER, attempt);
        DalnorexCore.getInstance().getContext().startService(service);
    }

    @Override
    public void onCreate() {
        // One background looper runs every job of this service instance in turn, off the main
        // thread.
        HandlerThread thread = new HandlerThread("CTService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new CTService.ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These defaults apply when the sticky service is recreated with a null intent: a finalize
        // after 3000 ms with attempt 1.
        int action = ACTION_FINALIZE;
        long delay = 3000;
        int attempt = 1;
        if(intent != null) {
            // When an intent is present, missing extras fall back to action 0 and delay 0. Action
            // 0 matches no case, so nothing is scheduled and START_NOT_STICKY is returned.
            action = intent.getIntExtra(PARAM_ACTION, 0);
            delay = intent.getLongExtra(PARAM_DELAY, 0);
            attempt = intent.getIntExtra(PARAM_ATTEMPT_NUMBER, 1);
        }

        Message message = handler.obtainMessage();
        // arg1 carries the start id so that handleMessage can call stopSelf for this exact
        // request.
        message.arg1 = startId;

        switch (action) {
            case ACTION_FINALIZE:
                message.what = ACTION_FINALIZE;
                // A finalize cancels any pending finalize and any pending retry, because finalize
                // starts its own video upload with retry count 0.
                if(handler.hasMessages(ACTION_FINALIZE)) {
                    handler.removeMessages(ACTION_FINALIZE);
                }
                if(handler.hasMessages(ACTION_RETRY_UPLOAD)) {
                    handler.removeMessages(ACTION_RETRY_UPLOAD);
                }
                // Example: two scheduleSend(3000) calls made 1 s apart leave one message, which
                // runs about 3 s after the second call.
                handler.sendMessageDelayed(message, delay);
                // Sticky, so if the process is killed the system may recreate the service with a
                // null intent, which takes the defaults above.
                return START_STICKY;

            case ACTION_RETRY_UPLOAD:
                message.what = ACTION_RETRY_UPLOAD;
                message.arg2 = attempt;
                // Only a pending retry is replaced; a pending finalize stays queued.
                if(handler.hasMessages(ACTION_RETRY_UPLOAD)) {
                    handler.removeMessages(ACTION_RETRY_UPLOAD);
                }
                handler.sendMessageDelayed(message, delay);
                return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        DalnorexCore.getInstance().logMessage("Destroying service");
        Logger.info("Destroying service");
        // Quitting the looper ends the HandlerThread and drops any messages still queued.
        looper.quit();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // If the SDK is not ready, logEvent queues this event in pendingEvents instead of sending
        // it.
        DalnorexCore.getInstance().logEvent(EventType.TERMINATED, "UIApplicationWillTerminateNotification",null);
        super.onTaskRemoved(rootIntent);
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The session is stopped before its recordings are encoded and uploaded. Events are
            // uploaded last.
            switch (msg.what) {
                case ACTION_FINALIZE:
                    stopSession();
                    encodeSessions();
                    uploadVideos(0);
                    uploadEvents();
                    break;
                case ACTION_RETRY_UPLOAD:
                    uploadVideos(msg.arg2);
                    break;
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived, so
            // handling an older request does not end work queued after it.
            stopSelf(msg.arg1);
        }
    }

    private void stopSession() {
        // The session manager is registered under the CONFIGURATION type, the same lookup
        // DalnorexCore.getConfig uses.
        SessionManager sessionManager = (SessionManager) ComponentRegistry
                .getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        if (sessionManager.isRunning()) {
            sessionManager.stop();
        }
    }

    private void encodeSessions() {
        VideoUploader uploader = (VideoUploader) ComponentRegistry
                .getInstance().getService(ServiceFactory.ServiceType.VIDEO);
        uploader.encodeSessions();
    }

    private void uploadVideos(int retryCount) {
        VideoUploader uploader = (VideoUploader) ComponentRegistry
                .getInstance().getService(ServiceFactory.ServiceType.VIDEO);
        uploader.startUpload(retryCount);
    }

    private void uploadEvents() {
        EventModule events = (EventModule) ComponentRegistry
                .getInstance().getService(ServiceFactory.ServiceType.EVENTS);
        events.uploadPendingEvents();
    }

}
