/*
 * Records analytics events and touch gestures in a local event store, then packs the stored events
 * into zip files and uploads them. Each send method builds a request model, serializes it with
 * Gson and stores it through saveEvent under a session id and a tracking URL chosen by event type.
 * Touches go from onTouch through the gesture and scale detectors into the listener callbacks,
 * which share the last position, the span and the moved and scaling flags. On each timer tick,
 * uploadPendingEvents turns every stored request id into a zip and hands each unexpired zip to
 * UploadListener, whose callbacks delete the file on success.
 */
package com.dalnorex.clicktalesdk.events;

import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.core.RepeatingTask;
import com.dalnorex.clicktalesdk.model.ApiModels.BulkItem;
import com.dalnorex.clicktalesdk.model.ApiModels.CrashReportRequest;
import com.dalnorex.clicktalesdk.model.ApiModels.DeviceTokenRequest;
import com.dalnorex.clicktalesdk.model.ApiModels.TouchPoint;
import com.dalnorex.clicktalesdk.model.ApiModels.TouchRequest;
import com.dalnorex.clicktalesdk.model.ApiModels.UserEventRequest;
import com.dalnorex.clicktalesdk.model.ApiModels.UserIdRequest;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.storage.EventStore;
import com.dalnorex.clicktalesdk.utils.DeviceInfo;
import com.dalnorex.clicktalesdk.utils.FileUtils;
import com.dalnorex.clicktalesdk.utils.Logger;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class EventModule extends BaseWorker
                implements    GestureDetector.OnGestureListener,
                                ScaleGestureDetector.OnScaleGestureListener,
                                RepeatingTask.TickListener {

    /**
     * Cached once so that buildBulkZip can turn the stored integer type column back into an
     * EventType by indexing this array.
     */
    private static final EventType[] eventTypes = EventType.values();
    /**
     * Used both to serialize requests into the store and to parse them back when building bulks.
     */
    private static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private String deviceId;
    /**
     * Fixed at construction. When false, no detectors are built and onTouch records only
     * finger-down points.
     */
    private final boolean sampled;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RepeatingTask uploadTimer;
    /**
     * Square of the configured pan distance, truncated to an int. For example, 10.5 becomes 110.25
     * and then 110. onScroll compares squared distances against it, so no square root is needed.
     */
    private int touchSlopSquared;
    /**
     * Set between onScaleBegin and onScaleEnd. While it is set, onTouch keeps events away from the
     * gesture detector, so a pinch is not also reported as a pan.
     */
    private boolean scaling;
    /**
     * Span captured at scale begin. onScale divides by it, so each reported scale is relative to
     * the start of the pinch, not to the previous step.
     */
    private float lastSpan;
    private int lastX;
    private int lastY;
    /**
     * Set by onScroll and reset by onDown. It tells onTouch whether to emit a closing point on
     * ACTION_UP.
     */
    private boolean moved;

    public EventModule() {
        super(ServiceFactory.ServiceType.EVENTS);
        SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        this.sampled = sessionManager.isSampled();
        if (sampled) {
            touchSlopSquared = (int) (sessionManager.getMinPanDistance() * sessionManager.getMinPanDistance());
            // The detectors are built in a Runnable posted to the main looper, so they stay null
            // until it runs. onTouch checks for null to cover that gap.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gestureDetector =
                            new GestureDetector(DalnorexCore.getInstance().getContext(), EventModule.this);
                    scaleDetector =
                            new ScaleGestureDetector(DalnorexCore.getInstance().getContext(), EventModule.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Quick scale (double-tap-and-drag) is turned off so that only two-finger
                        // pinches reach the scale callbacks.
                        scaleDetector.setQuickScaleEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * The cast holds because createHandler returns an UploadListener.
     */
    protected UploadListener getListener() {
        return (UploadListener) getHandler();
    }

    protected UploadListener createListener() {
        return new UploadListener(this);
    }

    @Override
    protected ArrayList<Observer> getListeners() {
        return getObservers();
    }

    public void startUploadTimer() {
        // The task is created on the first call and reused afterwards, so repeated start and stop
        // calls act on the same timer. Each tick calls onTick.
        if (uploadTimer == null) uploadTimer = new RepeatingTask(this, 60000, Process.THREAD_PRIORITY_BACKGROUND);
        uploadTimer.start(false);
    }

    public void stopUploadTimer() {
        if (uploadTimer == null) return;
        uploadTimer.stop();
    }

    private long saveEvent(String sessionId, EventType type, String json) {
        // Filled lazily on the first save. uploadPendingEvents also refreshes it on every cycle.
        if (deviceId == null) {
            initDeviceId();
        }
        return EventStore.insertEvent(DalnorexCore.getInstance().getContext(), deviceId, sessionId, Urls.trackUrl(type), type, json);
    }

    private void initDeviceId() {
        deviceId = DeviceInfo.getDeviceId();
    }

    public void sendEvent(final EventType eventType, String category, String key) {

        // log type codes expected by the tracking backend
        int logType = 0;
        switch(eventType) {

            case PAGE_VIEW:logType = 8000;break;

            case USER_EVENT:logType = 9000; break;

            case GCM_TOKEN_EVENT: logType = 9003; break;

            case USER_ID_EVENT: logType = 9002; break;

            case OPEN_PUSH_NOTIFICATION: logType = 9000; break;
            case APP_BECOME_ACTIVE: logType = 3000;break;
            case ORIENTATION_CHANGE: logType = 4001; break;
            case MOVED_TO_BACKGROUND: logType = 3001; break;
            case TERMINATED:logType = 6000;break;
            case LOCATION:logType = 7000;break;
            case PASSWORD_FIELDS:logType = 1003;break;
            case SECURE_VIEWS: logType = 1005;break;
            case BATTERY_LEVEL: logType = 9004; break;
            // Types with no case here keep LogType 0, for example TOUCH, USER_ID, GCM_TOKEN and
            // CRASH_REPORT. OPEN_PUSH_NOTIFICATION shares 9000 with USER_EVENT.
            default: break;
        }

        final SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        final UserEventRequest payload = new UserEventRequest();
        payload.UserCategory  = category;
        payload.UserKey = key;
        // Milliseconds become fractional seconds, so 12500 gives 12.5.
        payload.RunTime = sessionManager.getTotalDuration() / 1000.0;
        // Epoch seconds. Integer division drops the milliseconds.
        payload.TrackingTime = System.currentTimeMillis() / 1000L;
        payload.LogType = logType;
        payload.SessionID = sessionManager.getSessionId();

        // The payload is finished and stored only when this callback runs. RunTime and
        // TrackingTime still hold the values from the time of the call.
        sessionManager.loadDeviceId(new SessionManager.DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {
                payload.Session = sessionManager.getSessionRequest(deviceId, payload.SessionID);
                saveEvent(payload.SessionID, eventType, gson.toJson(payload));
            }
        });
    }

    public void sendTouchEvent(int type, float x, float y) {
        sendGestureEvent(type, x, y, 0);
    }

    public void sendGestureEvent(final int type,
                                 final float x,
                                  final float y,
                                  final float scale) {

        final TouchRequest trackRequest = new TouchRequest();
        trackRequest.ActionType = type;
        SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        trackRequest.RunTime = sessionManager.getTotalDuration() / 1000.0;
        trackRequest.SessionID = sessionManager.getSessionId();
        trackRequest.TrackingDateTime = System.currentTimeMillis() / 1000;
        trackRequest.Touch = new TouchPoint(x, y);
        // Only action type 5 carries Scale. Other types leave it unset, even when a scale value is
        // passed.
        if (type == 5) trackRequest.Scale = scale;
        saveEvent(sessionManager.getSessionId(), EventType.TOUCH, gson.toJson(trackRequest));
    }

    public void sendCrashReport(Throwable e) {
        CrashReportRequest crashReportRequest = new CrashReportRequest();
        StringWriter errors = new StringWriter();
        // The full stack trace text, including causes, becomes CrashData. The exception class name
        // becomes Reason.
        e.printStackTrace(new PrintWriter(errors));
        crashReportRequest.CrashData = errors.toString();
        crashReportRequest.Reason = e.getClass().getName();
        SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
        crashReportRequest.SessionID = sessionManager.getSessionId();
        crashReportRequest.TrackingTime = new java.util.Date().getTime() / 1000L;
        saveEvent(sessionManager.getSessionId(), EventType.CRASH_REPORT, gson.toJson(crashReportRequest));
    }

    public void sendGcmToken(final String token) {
        final SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);

        sessionManager.loadDeviceId(new SessionManager.DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {

                DeviceTokenRequest request = new DeviceTokenRequest();
                request.DeviceToken = token;
                request.DeviceType = DeviceInfo.getDeviceType();
                request.DeviceUDID = deviceId;
                String sessionId = sessionManager.getSessionId();
                request.SessionID = sessionId;
                request.Session = sessionManager.getSessionRequest(deviceId, sessionId);
                saveEvent(sessionId, EventType.GCM_TOKEN, gson.toJson(request));
                // Each call stores two rows: the token record itself and a user event that has the
                // token as its key.
                sendEvent(EventType.GCM_TOKEN_EVENT, "Device Token Updated", token);
            }
        });
    }

    public void sendUserId(final String userId) {

        final SessionManager sessionManager =
                (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);

        sessionManager.loadDeviceId(new SessionManager.DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {

                UserIdRequest request = new UserIdRequest();
                String sessionId = sessionManager.getSessionId();
                request.SessionID = sessionId;
                request.UserID = userId;
                request.Session = sessionManager.getSessionRequest(deviceId, sessionId);
                saveEvent(sessionId, EventType.USER_ID, gson.toJson(request));
                sendEvent(EventType.USER_ID_EVENT, "UserID Updated", userId);
            }
        });
    }

    public void uploadPendingEvents() {
        ArrayList<String> requestIds =
                EventStore.getRequestIds(DalnorexCore.getInstance().getContext());
        // Reloaded on every cycle, not only when null, so bulks use the current id.
        initDeviceId();
        for (String requestId : requestIds) {
            try {
                // A failure for one request id is logged and the loop continues. That request's
                // rows stay in the store for the next tick.
                buildBulkZip(requestId);
            } catch (IOException e) {
                Logger.error("Error creating bulk zip file: " + e.getMessage());
            }
        }
        // Uploads every zip in the bulks directory, including zips left over from earlier cycles
        // whose uploads failed.
        uploadZipFiles();
    }

    private String buildBulkZip(String requestId) throws IOException {
        ArrayList<BulkItem> requests = new ArrayList<>();
        Cursor cursor = EventStore.queryEvents(DalnorexCore.getInstance().getContext(), requestId);
        if (cursor.moveToFirst()) {
            do {
                BulkItem request = new BulkItem();
                request.FE_SESSIONID = cursor.getString(cursor.getColumnIndex("sessionid"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                Class classType = null;
                // The stored integer is used directly as an index into EventType values. Changing
                // the enum's order therefore changes which model a stored row is parsed into.
                switch (eventTypes[type]){
                    case TOUCH:
                        classType = TouchRequest.class;
                        break;
                    case OPEN_PUSH_NOTIFICATION:
                    case USER_EVENT:
                    case PAGE_VIEW:
                        classType = UserEventRequest.class;
                        break;
                    case USER_ID:
                        classType = UserIdRequest.class;
                        break;
                    case GCM_TOKEN:
                        classType = DeviceTokenRequest.class;
                        break;
                    case CRASH_REPORT:
                        classType = CrashReportRequest.class;
                        break;
                    default:
                        // Any other type, such as the lifecycle or battery events, is parsed as a
                        // UserEventRequest, matching how sendEvent stores them.
                        classType = UserEventRequest.class;
                }
                // The JSON is parsed back into a typed object, so the bulk embeds each event as a
                // nested JSON object rather than as a quoted string.
                request.FE_JSON = gson.fromJson(cursor.getString(cursor.getColumnIndex("json")), classType);
                request.FE_URL = cursor.getString(cursor.getColumnIndex("url"));
                request.FE_METHOD = "POST";
                requests.add(request);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // When there are no rows, nothing is written and no directory is created.
        if (requests.isEmpty()) {
            Logger.debug("No events in bulk");
            return null;
        }
        String bulkPath = FileUtils.getBulksDir().getAbsolutePath() + "/" + requestId + "/";
        File bulkDir = new File(bulkPath);
        if (!bulkDir.isDirectory() && !bulkDir.mkdirs()) {
            throw new IOException("Failed to create this bulk's directory");
        }
        // Serialized through an explicit list type so that each FE_JSON is written using its
        // runtime model class.
        String bulkJson = gson.toJsonTree(requests, new TypeToken<ArrayList<BulkItem>>() {}.getType()).getAsJsonArray().toString();
        File textFile = new File(bulkDir, "bulk.txt");
        FileWriter fileWriter = new FileWriter(textFile);
        try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(bulkJson);
            bufferedWriter.flush();
        }
        // The zip goes into the shared bulks directory, not the per-request folder, so the folder
        // can be removed afterwards.
        String zipPath = FileUtils.zipFile(textFile, FileUtils.getBulksDir());
        // Rows are deleted only after zipping succeeds. If anything above throws, the events
        // remain and the next tick tries again.
        EventStore.deleteEvents(DalnorexCore.getInstance().getContext(), requestId);
        FileUtils.deleteFile(textFile.getAbsolutePath());
        bulkDir.delete();
        return zipPath;
    }

    private void uploadZipFiles() {
        ArrayList<File> bulks = new ArrayList<>();
        File[] files = FileUtils.getBulksDir().listFiles();
        for (File file : files) {
            // Skips anything that is not a zip, such as per-request folders left by an interrupted
            // build.
            if (!file.getName().endsWith(".zip")) continue;
            // An expired zip is deleted without ever being uploaded.
            if (FileUtils.isExpired(file)) {
                FileUtils.deleteFile(file.getAbsolutePath());
                continue;
            }
            bulks.add(file);
        }
        for (File bulk : bulks) {
            uploadFile(bulk);
        }
    }

    private void uploadFile(File bulk) {
        // The upload is asynchronous. Its result comes back through UploadListener, which calls
        // deleteFile on success or onUploadError on failure.
        getListener().uploadZip(bulk);
    }

    public void deleteFile(File bulk) {
        FileUtils.deleteFile(bulk);
    }

    /**
     * Only logs the failure. The zip stays on disk and is retried by the next uploadZipFiles scan.
     */
    public void onUploadError(File bulk) {
        Logger.error("Error uploading zip: " + bulk.getName());
    }

    @Override
    public void onTick() {
        uploadPendingEvents();
    }

    public void onTouch(MotionEvent event) {
        if (sampled) {
            // The scale detector sees every event so that it can detect a second finger at any
            // time.
            if (scaleDetector != null) scaleDetector.onTouchEvent(event);
            if (gestureDetector != null && !scaling) {
                gestureDetector.onTouchEvent(event);
                // On lift after a pan, the final position is recorded as a closing point.
                if (event.getAction() == MotionEvent.ACTION_UP && moved) {
                    sendTouchEvent(0, event.getRawX(), event.getRawY());
                }
            }
        } else {
            // When unsampled, only the finger-down position is recorded.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                sendTouchEvent(0, event.getRawX(), event.getRawY());
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The pan distance is measured from the down point.
        lastX = (int) e.getRawX(); lastY = (int) e.getRawY();
        sendTouchEvent(0, e.getRawX(), e.getRawY());
        // Cleared here so that a simple tap does not produce a closing point on ACTION_UP.
        this.moved = false;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // report a move only once it exceeds the configured pan distance
        int deltaX = (int)e2.getRawX() - lastX;
        int deltaY = (int)e2.getRawY() - lastY;
        // Example: a slop of 100 and a move of (6, 8) gives 36 + 64 = 100, which is not greater
        // than 100, so nothing is sent. A move of (6, 9) gives 117 and is sent. The reference
        // point then moves to this position.
        if ((deltaX * deltaX + deltaY * deltaY) > this.touchSlopSquared) {
            lastX = (int)e2.getRawX();
            lastY = (int)e2.getRawY();
            sendTouchEvent(4, e2.getRawX(), e2.getRawY());
        }
        // Set even when the move stays under the slop, so any scroll makes ACTION_UP send a
        // closing point.
        moved = true;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Sent with type 0, so the scale factor passed here is not stored in the request.
        sendGestureEvent(0, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        // Baseline span for onScale. For example, a begin span of 200 and a later span of 300
        // report 1.5.
        lastSpan = detector.getCurrentSpan();
        scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float span = detector.getCurrentSpan();
        sendGestureEvent(5, detector.getFocusX(), detector.getFocusY(), span / lastSpan);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        sendTouchEvent(0, detector.getFocusX(), detector.getFocusY());
        // The flag is cleared only after the end point is sent. The gesture detector resumes on
        // the next event.
        scaling = false;
    }

    @Override
    protected CaptureHandler createHandler() {
        // The returned handler becomes the one that getListener casts back to UploadListener.
        return createListener();
    }
}
