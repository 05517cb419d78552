/*
 * Holds SDK-wide state as a singleton, follows the app's activities through lifecycle callbacks
 * and reacts to session changes reported by the SessionManager. Events, user ids and push tokens
 * logged before the SDK is ready are queued in pendingEvents and replayed in order when a new
 * session id arrives. Page views of resumed activities wait in pendingPageViews until a
 * configuration exists. A count of started activities shows when the app goes to background; the
 * core then pauses the session, uploads events and logs background and battery events. start must
 * run first, because it sets the context and registers the callbacks that drive the rest.
 */
package com.dalnorex.clicktalesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.capture.ScreenRecorder;
import com.dalnorex.clicktalesdk.core.SdkPreferences;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.error.CrashReporter;
import com.dalnorex.clicktalesdk.events.EventModule;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.model.SdkStatus;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.utils.DeviceInfo;
import com.dalnorex.clicktalesdk.utils.Logger;

import java.util.ArrayList;

/**
 * This is the main class of the SDK. the Dalnorex singleton contains all the capabilities needed to
 * initialize and manipulate the sdk. Each application should call Dalnorex.start()
 * to initialize it's capabilities of recording.
 */
public class DalnorexCore implements
        android.app.Application.ActivityLifecycleCallbacks,
        SessionManager.Listener {



    /**
     * Created lazily in getInstance.
     */
    private static DalnorexCore instance;
    /**
     * Holds events logged while isReady is false; onSessionIdChanged replays and clears them.
     * getInstance creates the list, so it is never null after that.
     */
    private ArrayList<PendingEvent> pendingEvents;
    /**
     * Holds page views seen before any configuration exists. The list is created on first need and
     * replayed only when full capture is on.
     */
    private ArrayList<PendingEvent> pendingPageViews;
    private Context context;
    private boolean initialized = false;
    private boolean resumed = false;
    private boolean started = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last orientation seen; onActivityCreated compares against it to log orientation changes.
     */
    private int orientation;
    private DalnorexCallback callback;

    // use lifecycle callbacks to count number of active/started/foreground activities.
    private int activityCount = 0;
    /**
     * True at start and after each move to background, so the next resume logs a single
     * APP_BECOME_ACTIVE event.
     */
    private boolean becomeActivePending = true;

    /**
     * get a handle to the Core singleton, the entry point to the SDK
     * capabilities
     *
     * @return the single instance of this Core
     */
    public static synchronized DalnorexCore getInstance() {
        // Synchronized, so concurrent first calls create only one instance. pendingEvents is
        // created here rather than in a constructor.
        if (instance == null) {
            instance = new DalnorexCore();
            instance.pendingEvents = new ArrayList<>();
        }
        return instance;
    }

    /**
     * initialization process for the SDK recording capabilities.
     *
     * @param application the application instance
     */
    protected void start(Application application, DalnorexCallback callback, String apiKey, String appId) {

        Logger.info("Dalnorex Start");

        // Activity lifecycle callbacks need API 14. Below that, start returns and the SDK is never
        // marked initialized.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Logger.error("Minimum Android SDK is 14");
            return;
        }

        // Repeat calls are ignored, so a second callback or key pair has no effect.
        if (initialized)
            return;

        this.callback = callback;

        context = application.getApplicationContext();

        application.registerActivityLifecycleCallbacks(this);
        SessionManager.setApiKey(apiKey);
        SessionManager.setAppId(appId);
        // Makes this core the receiver of onConfigChanged and the session callbacks.
        getConfig().setListener(this);

        orientation = application.getResources().getConfiguration().orientation;

        initialized = true;
        logMessage("Version " + DeviceInfo.getSdkVersion());
    }

    /**
     * Helper method to determine if the SDK was intialized ({@link Dalnorex#start}
     * was called
     *
     * @return true of false according to SDK intialized state.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Helper method to determine if the SDK was initialized properly and is ready to record
     */
    public boolean isReady() {
        // Ready requires both a completed start and a configuration that is enabled.
        return isInitialized() && getConfig().isEnabled();
    }

    /**
     * get the SDK applicationContext
     */
    public Context getContext() {
        return context;
    }

    private SessionManager getConfig() {
        return (SessionManager)ComponentRegistry.getInstance()
                .getService(ServiceFactory.ServiceType.CONFIGURATION);
    }

    public ScreenRecorder getRecorder() {
        return (ScreenRecorder)ComponentRegistry.getInstance()
                .getService(ServiceFactory.ServiceType.RECORDER);
    }

    public EventModule getEvents() {
        return (EventModule) ComponentRegistry.getInstance()
                .getService(ServiceFactory.ServiceType.EVENTS);
    }

    public void logMessage(String message){
        Logger.info(message);
    }

    // region ActivityLifecycleCallbacks implementation

    private void onAppBackground() {

        // Pausing and uploading happen only when ready. The background and battery events below
        // are logged either way and are queued while not ready.
        if(isReady()) {
            getConfig().pauseAndSchedule();
            getEvents().uploadPendingEvents();
        }

        becomeActivePending = true;

        logEvent(
                EventType.MOVED_TO_BACKGROUND,
                "UIApplicationDidEnterBackgroundNotification",
                null);
        reportBatteryLevel();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Orientation is checked only when an activity is created, for example when it is
        // recreated after a rotation.
        int newOrientation = activity.getResources().getConfiguration().orientation;
        if (this.orientation != newOrientation) {
            logEvent(EventType.ORIENTATION_CHANGE, "UIApplicationDidChangeStatusBarOrientationNotification", null);
            orientation = newOrientation;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started = true;
        // The count rises on each start and falls on each stop, and reaching 0 in
        // onActivityStopped means the app went to background. Example: A is started (count 1),
        // then starts B (2), A stops (1), then B stops (0) and onAppBackground runs.
        activityCount++;
        getRecorder().updateActivity(activity);

        // Configuration is requested when none is present and no request is already pending.
        if(isInitialized() && !getConfig().hasConfiguration() && !getConfig().isConfigurationPending()){
            getConfig().initialize();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        resumed = true;

        // The first resume after start initializes the session manager; later resumes restart the
        // session if the SDK is ready.
        if(isInitialized()) {
            if(!getConfig().isInitialized()){
                getConfig().initialize();
            }else if(isReady()){
                getConfig().restartSession();
            }
        }

        if (becomeActivePending) {
            logEvent(
                    EventType.APP_BECOME_ACTIVE,
                    "UIApplicationDidBecomeActiveNotification",
                    null);
            becomeActivePending = false;
        }

        // With a configuration, page views are logged only under full capture. Without one they
        // are queued, and onSessionIdChanged decides later.
        if(getConfig().hasConfiguration()) {
            if (getConfig().isFullCapture()) {
                logPageView(activity.getClass().getSimpleName());
            }
        }else{
            if (pendingPageViews == null) {
                pendingPageViews = new ArrayList<>();
            }
            pendingPageViews.add(new PendingEvent(
                    EventType.PAGE_VIEW,
                    activity.getClass().getSimpleName(),
                    "PageView"));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
        // Each activity pause pauses the session, even when another activity of the app resumes
        // right after.
        getConfig().pauseAndSchedule();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = false;
        activityCount--;

        if(activityCount==0){
            onAppBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // endregion

    // region SessionManager.Listener

    @Override
    public void onConfigChanged(SdkStatus status) {
        // When the SDK is enabled, the session is restarted and CrashReporter becomes the default
        // uncaught exception handler for all threads.
        if (status.isEnabled()) {
            Logger.info("SDK Enabled");
            getConfig().restartSession();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        } else {
            Logger.error("SDK disabled");
        }
    }

    @Override
    public void onSessionIdChanged(String sessionId) {
        Logger.info("Session started");
        // Queued items are replayed in the order they were logged. USER_ID and GCM_TOKEN use their
        // own senders; every other type goes through sendEvent.
        if(pendingEvents != null) {
            for (PendingEvent pe : pendingEvents) {
                switch (pe.type) {
                    case PAGE_VIEW:
                    case APP_BECOME_ACTIVE:
                    case BATTERY_LEVEL:
                    case USER_EVENT:
                    default:
                        getEvents().sendEvent(pe.type, pe.name, pe.value);
                        break;
                    case USER_ID:
                        getEvents().sendUserId(pe.value);
                        break;
                    case GCM_TOKEN:
                        getEvents().sendGcmToken(pe.value);
                        break;
                }
            }
            pendingEvents.clear();
        }

        // When full capture is off, queued page views are neither sent nor cleared and stay in the
        // list.
        if (getConfig().isFullCapture() && pendingPageViews != null) {
            for (PendingEvent pe : pendingPageViews) {
                getEvents().sendEvent(pe.type, pe.name, pe.value);
            }
            pendingPageViews.clear();
        }
        if(callback != null){
            callback.onSessionIDCreated(sessionId);
            callback.onSessionURLCreated(Urls.dashboardUrl(sessionId));
        }


        // A battery level is reported for each new session id.
        reportBatteryLevel();
    }

    @Override
    public void onSessionResumed() {
        Logger.info("Session resumed");
        // Recording resumes only while the configuration is active, but the event upload timer
        // restarts whenever the SDK is ready.
        if (isReady()) {
            if(getConfig().isActive()) {
                getRecorder().startRecording();
            }
            getEvents().startUploadTimer();
        }
    }

    @Override
    public void onSessionPaused() {
        Logger.info("Session paused");
        if (isReady()) {
            getRecorder().stopRecording();
            getEvents().stopUploadTimer();
        }
    }

    @Override
    public void onSessionStopped() {
        Logger.info("Session ended");
        // A stopped session is restarted at once only while an activity is resumed, so a stop
        // during background leaves it stopped.
        if (isReady() && resumed) {
            getConfig().restartSession();
        }
    }

    // endregion

    public void logPageView(String name){
        logEvent(EventType.PAGE_VIEW,name,"PageView");
    }
    public void logEvent(EventType type, String name, String value){

        // Not ready means start has not run or the configuration is not enabled. In that case the
        // event is queued and sent when the next session id arrives.
        if(this.isReady()) {
            getEvents().sendEvent(type, name, value);
        }else{
            pendingEvents.add(new PendingEvent(type, name, value));
        }
    }
    public void setUserId(String userId){
        // The stored value is compared first, so an unchanged id is neither stored nor sent again.
        // TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(SdkPreferences.getInstance(getInstance().getContext()).getUserId(), userId)) {
            SdkPreferences.getInstance(getInstance().getContext()).setUserId(userId);
            if(this.isReady()) {
                getEvents().sendUserId(userId);
            }else{
                pendingEvents.add(new PendingEvent(EventType.USER_ID, null, userId));
            }
        }
    }
    public void setGcmToken(String token){
        if (!TextUtils.equals(SdkPreferences.getInstance(getInstance().getContext()).getGcmToken(), token)) {
            SdkPreferences.getInstance(getInstance().getContext()).setGcmToken(token);
            if(this.isReady()) {
                getEvents().sendGcmToken(token);
            }else{
                pendingEvents.add(new PendingEvent(EventType.GCM_TOKEN, null, token));
            }
        }
    }

    private void reportBatteryLevel(){
        int batteryLevel = DeviceInfo.getBatteryLevel(getInstance().getContext());
        // Only readings from 0 to 100 are logged; a reading such as -1 or 101 logs nothing.
        if (batteryLevel >= 0 && batteryLevel <= 100) {
            logEvent(EventType.BATTERY_LEVEL, "Battery Update", String.valueOf(batteryLevel));
        }
    }

    public void hideView(View view){
        getRecorder().addSecureView(view);
    }
    public void setWebView(final WebView webView){
        // The WebView is handed to the recorder only on API 19 and above; older devices ignore the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getRecorder().setWebView(webView);
        }
    }

    /**
     * Holds a deferred event. For USER_ID and GCM_TOKEN, name is null and value holds the id or
     * the token.
     */
    public static class PendingEvent {
        EventType type;
        String name;
        String value;

        public PendingEvent(EventType type, String name, String value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }
}
