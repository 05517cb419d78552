/*
 * Tracks the SDK configuration and the current recording session, and tells registered Listener
 * observers when either changes. initialize asks RequestHandler for the configuration; until it
 * arrives, the getters return stored preference values or fixed defaults. startSession gets a
 * session id from the server, sends the session payload with the device id, and starts the timer.
 * pauseAndSchedule pauses the timer and stop ends the session. Running time is kept as accumulated
 * milliseconds plus the span since the last start. Starting schedules a CTService send for the
 * time left before the session timeout; pausing schedules one after the pause timeout.
 */
package com.dalnorex.clicktalesdk.session;

import android.os.Build;

import com.dalnorex.clicktalesdk.CTService;
import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.capture.ImageQuality;
import com.dalnorex.clicktalesdk.core.SdkPreferences;
import com.dalnorex.clicktalesdk.model.SdkStatus;
import com.dalnorex.clicktalesdk.model.Session;
import com.dalnorex.clicktalesdk.model.ApiModels.DeviceData;
import com.dalnorex.clicktalesdk.model.ApiModels.SessionRequest;
import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.core.worker.BaseWorker;
import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.utils.DeviceInfo;
import com.dalnorex.clicktalesdk.utils.ImageUtils;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.util.ArrayList;

public class SessionManager extends BaseWorker implements Stoppable {

    /**
     * Static, so the values are shared by every instance; setApiKey and setAppId replace them.
     */
    private static String apiKey = "";
    private static String appId = "";
    /**
     * Null until the first successful CONFIG response; each getter below checks for null and falls
     * back.
     */
    private SdkStatus configuration;
    private Session session;
    /**
     * Cache for getSessionRequest: built on the first call and not reset here, even when a session
     * ends.
     */
    private SessionRequest sessionData;
    /**
     * Set before the configuration request is sent, so it stays true even if that request fails.
     */
    private boolean initialized = false;

    public SessionManager() {
        super(ServiceFactory.ServiceType.CONFIGURATION);
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(String apiKey) {
        SessionManager.apiKey = apiKey;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SessionManager.appId = appId;
    }

    @Override
    protected CaptureHandler createHandler() {
        return new RequestHandler(this);
    }

    @Override
    protected ArrayList<Observer> getListeners() {
        return getObservers();
    }

    protected RequestHandler getRequestHandler() {
        return (RequestHandler) getHandler();
    }

    @Override
    public ServiceFactory.ServiceType getServiceType() {
        return ServiceFactory.ServiceType.CONFIGURATION;
    }

    /**
     * Called on a CONFIG success. Each observer is cast to Listener, so a registered observer of
     * any other type throws ClassCastException here.
     */
    public void setConfiguration(SdkStatus configuration) {
        this.configuration = configuration;
        //Notify listeners that the configuration has changed
        for (Observer l : getListeners()) {
            ((Listener) l).onConfigChanged(configuration);
        }
    }

    public void onSessionCreated() {

    }

    public void onConfigurationError() {
        Logger.error("Error getting configuration");
    }

    public void onSessionCreationFailed() {
    }

    /**
     * The id is persisted first, so it is already stored when the callback runs.
     */
    public void storeId(String deviceId, DeviceIdCallback cb) {
        SdkPreferences prefs = SdkPreferences.getInstance(DalnorexCore.getInstance().getContext());
        prefs.setDeviceUuid(deviceId);
        cb.onDeviceId(deviceId);
    }

    public void notifyId(String sessionId, SessionIdCallback cb) {
        cb.onSessionId(sessionId);
    }

    /**
     * A stored id answers at once on the caller's thread. A null one starts a network request, and
     * the callback then fires from the DEVICE_ID response, or not at all if that request fails.
     */
    public void loadDeviceId(DeviceIdCallback cb) {
        SdkPreferences prefs = SdkPreferences.getInstance(DalnorexCore.getInstance().getContext());
        String uuid = prefs.getDeviceUuid();
        if (uuid == null) {
            RequestHandler reqHandler = getRequestHandler();
            reqHandler.requestDeviceId(cb);
        } else {
            cb.onDeviceId(uuid);
        }
    }

    /**
     * Repeat calls are not guarded; each one sends another configuration request.
     */
    public void initialize() {
        initialized = true;
        RequestHandler reqHandler = getRequestHandler();
        reqHandler.requestConfiguration();
    }

    public boolean isConfigurationPending() {
        RequestHandler reqHandler = getRequestHandler();
        return reqHandler.isConfigPending();
    }

    public int getRecordingFps() {
        int fps;

        // Before any configuration arrives, the rate saved in preferences is used.
        if (configuration != null) {
            fps = configuration.getFps();
        } else {
            SdkPreferences prefs = SdkPreferences.getInstance(DalnorexCore.getInstance().getContext());
            fps = prefs.getFps();
        }

        // Below KitKat the rate is raised to at least 3, so a configured 1 fps becomes 3 on such a
        // device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && fps < 3) {
            fps = 3;
        }
        return fps;
    }

    public float getMinPanDistance() {
        if (this.configuration != null) {
            return this.configuration.getMinPanDistance();
        } else {
            Logger.info("getMinPanDistance: configuration is null, returning default value");
            return 50.f;
        }
    }

    public boolean isEnabled() {
        if (this.configuration != null) {
            return this.configuration.isEnabled();
        }

        // Without a configuration the SDK reports itself disabled.
        return false;
    }

    public long getSessionTimeout() {
        if (this.configuration != null) {
            return this.configuration.getSessionTimeoutMillis();
        } else {
            // 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
            return (30 * 60 * 1000);
        }
    }

    public long getPauseTimeout() {
        if (this.configuration != null) {
            // The configuration gives milliseconds already, 15,000 ms when the parameter is
            // absent; without a configuration the fallback is the same 15 s.
            return this.configuration.getPauseTimeoutMillis();
        } else {
            return (15 * 1000);
        }
    }

    public void startSession() {
        // With an existing session only the timer resumes. Otherwise the steps run in order:
        // session id, then a new Session, then listeners are told, then the device id is loaded
        // and the payload sent. The timer starts right after loadDeviceId returns, which can be
        // before the payload is sent.
        if (this.hasNoSession()) {
            Logger.info("shouldStartNewSession");
            RequestHandler reqHandler = getRequestHandler();
            reqHandler.requestSessionId(new SessionIdCallback() {
                @Override
                public void onSessionId(final String sessionId) {
                    SessionManager.this.session = new Session(sessionId, System.currentTimeMillis());

                    for (Observer l : getListeners()) {
                        ((Listener)l).onSessionIdChanged(getSessionId());
                    }

                    SessionManager.this.loadDeviceId(new DeviceIdCallback() {
                        @Override
                        public void onDeviceId(String deviceId) {
                            SessionRequest session = getSessionRequest(deviceId, sessionId);
                            RequestHandler reqHandler = getRequestHandler();
                            reqHandler.requestSession(session);
                        }
                    });
                    // startTimer returns at once without a session, so this call works only
                    // because the session was assigned above.
                    SessionManager.this.startTimer();
                }
            });
        } else {
            this.startTimer();
        }
    }

    private void startTimer() {
        // The early return means repeat calls neither reset the start time nor notify listeners
        // again.
        if (this.session == null || this.session.isRunning()) {
            return;
        }
        this.session.setStartTime(System.currentTimeMillis());
        this.session.setRunning(true);
        // The delay is the part of the session budget still left. With a 1,800,000 ms timeout and
        // 600,000 ms accumulated, the send is scheduled after 1,200,000 ms.
        this.scheduleService(this.getSessionTimeout() - this.getAccumulatedTime());

        // notify listeners that session is active again
        for (Observer l : getListeners()) {
            ((Listener) l).onSessionResumed();
        }
    }

    private void pauseTimer() {
        if (this.session != null && this.session.isRunning()) {
            this.session.setPauseTime(System.currentTimeMillis());
            // Adds the length of this run to the total. Started at 1,000 and paused at 4,000 with
            // 2,000 already accumulated, the total becomes 5,000.
            this.session.setAccumulatedTime(this.session.getAccumulatedTime() + this.session.getPauseTime() - this.session.getStartTime());
            this.session.setRunning(false);

            // notify listeners that session is paused
            for (Observer l : getListeners()) {
                ((Listener) l).onSessionPaused();
            }
        }
    }

    private void endSession() {
        // Pausing first adds the last run to the accumulated time, and listeners get
        // onSessionPaused before onSessionStopped.
        this.pauseTimer();

        if (this.session == null) {
            return;
        }

        // Clearing the session makes the next startSession request a fresh session id.
        this.session = null;

        // notify listeners that session has stopped
        for (Observer l : getListeners()) {
            ((Listener) l).onSessionStopped();
        }
    }

    public void restartSession() {
        this.startSession();
    }

    public void pauseAndSchedule() {
        this.pauseTimer();
        // The pause timeout is scheduled even when no session was running and pauseTimer did
        // nothing.
        this.scheduleService(this.getPauseTimeout());
    }

    @Override
    public void stop() {
        this.endSession();
    }

    /**
     * Built once and cached. Later calls return the first request with the session id they pass;
     * the rest, the device id among it, stays as first built.
     */
    public SessionRequest getSessionRequest(String deviceId, String sessionId) {
        if (this.sessionData == null) {
            this.sessionData = new SessionRequest();
            this.sessionData.Device = new DeviceData(
                    DeviceInfo.getOsVersion(),
                    deviceId,
                    DeviceInfo.getDeviceType(),
                    DeviceInfo.getDeviceModel(),
                    DeviceInfo.getFeType(),
                    SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).getFirstSeen(),
                    DeviceInfo.getCarrierName(DalnorexCore.getInstance().getContext()),
                    DeviceInfo.getNetworkType(DalnorexCore.getInstance().getContext()),
                    SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).getGcmToken()
            );
            this.sessionData.AppVersion = DeviceInfo.getAppVersion(DalnorexCore.getInstance().getContext());
            this.sessionData.BatteryLevel = DeviceInfo.getBatteryLevel(DalnorexCore.getInstance().getContext());
            this.sessionData.Orientation = DeviceInfo.getOrientation(DalnorexCore.getInstance().getContext());
            this.sessionData.BatteryState = DeviceInfo.getBatteryState(DalnorexCore.getInstance().getContext());
            this.sessionData.PreferredLanguage = DeviceInfo.getPreferredLanguage();
            this.sessionData.OSTimeZone = DeviceInfo.getTimeZone();
            // Frame rate and quality are read from the configuration as it stands at the first
            // build; later changes do not reach the cached request.
            this.sessionData.RecordingFPS = this.getRecordingFps();
            this.sessionData.RecordingQuality = ImageUtils.getScaleFactor(this.getRecordingQuality());
            // Seconds since the epoch, unlike the millisecond timestamps kept on Session.
            this.sessionData.CreatedDate = System.currentTimeMillis() / 1000L;
            this.sessionData.UserID = SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).getUserId();
            this.sessionData.SDK = DeviceInfo.getSdkVersion();
        }
        this.sessionData.SessionID = sessionId;

        return this.sessionData;
    }

    private boolean hasNoSession() {
        return this.session == null;
    }

    public String getSessionId() {
        if (this.session != null) {
            return this.session.getId();
        } else {
            // Callers always get a non-null id; this fixed string stands for the no-session case.
            return "NO_SESSION_ID";
        }
    }

    private long getSessionStartTime() {
        if (this.session == null) {
            // With no session this returns the current time, so any span measured from it is zero.
            return System.currentTimeMillis();
        } else {
            return this.session.getStartTime();
        }
    }

    private long getAccumulatedTime() {
        if (this.session == null) {
            return 0;
        } else {
            return this.session.getAccumulatedTime();
        }
    }

    public long getTotalDuration() {
        if (this.session == null) {
            return 0;
        } else {
            if (this.session.isRunning()) {
                // A running session adds its current run: 5,000 accumulated, started at 10,000,
                // now 12,500 gives 7,500.
                return getAccumulatedTime() + (System.currentTimeMillis() - getSessionStartTime());
            } else {
                return getAccumulatedTime();
            }
        }
    }

    private void scheduleService(long delay) {
        CTService.scheduleSend(delay);
    }

    public ImageQuality getRecordingQuality() {
        if (this.configuration == null) {
            return Defaults.defaultQuality;
        } else {
            // The configured quality is used as an index into ImageQuality.allValues; a value
            // outside that range throws ArrayIndexOutOfBoundsException.
            return ImageQuality.allValues[this.configuration.getQuality()];
        }
    }

    private int getCaptureMode() {
        if (this.configuration == null) {
            // Capture mode 1 is the fallback without a configuration.
            return 1;
        } else {
            return this.configuration.getCaptureMode();
        }
    }

    public boolean isNetworkAllowed() {
        boolean allowed = false;
        int networkType = DeviceInfo.getNetworkType(DalnorexCore.getInstance().getContext());
        int mode = this.getCaptureMode();
        // which capture modes permit recording on the current network type
        switch (networkType) {
            // Network type 0 allows only mode 3, type 2 allows modes 1 and 3, and type 3 allows
            // modes 2 and 3. Any other type allows none. With the fallback mode 1, recording is
            // allowed only on type 2.
            case 0:
                if (mode == 3) {
                    allowed = true;
                }
                break;

            case 2:
                if ((mode == 3) || (mode == 1)) {
                    allowed = true;
                }
                break;

            case 3:
                if ((mode == 3) || (mode == 2)) {
                    allowed = true;
                }
                break;
        }
        return allowed;
    }

    public boolean isActive() {
        // False until a configuration arrives, and false again whenever it reports itself
        // suspended.
        return configuration != null && !configuration.isSuspended();
    }

    public boolean isSampled() {
        return configuration != null && configuration.isSampled();
    }

    public boolean isFullCapture() {
        return configuration != null && configuration.isFullCapture();
    }

    public int getMaxFileAgeHours() {
        if (configuration == null) {
            // 1,000 hours is the fallback until a configuration arrives.
            return 1_000;
        }
        return configuration.getMaxFileAgeHours();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True from the session id's arrival until the session is stopped, paused or not.
     */
    public boolean isRunning() {
        return session != null;
    }

    public boolean hasConfiguration() {
        return configuration != null;
    }

    /**
     * Every observer registered with this worker must implement this, since each notification loop
     * casts to it.
     */
    public interface Listener extends Observer {
        void onConfigChanged(SdkStatus config);
        void onSessionIdChanged(String sessionId);

        void onSessionResumed();
        void onSessionPaused();
        void onSessionStopped();
    }

    /**
     * Invoked by RequestHandler only when the id response succeeds; an error response never calls
     * it.
     */
    public interface SessionIdCallback {
        void onSessionId(String sessionId);
    }

    public interface DeviceIdCallback {
        void onDeviceId(String deviceId);
    }
}
