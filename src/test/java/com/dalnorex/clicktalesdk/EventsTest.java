package com.dalnorex.clicktalesdk;

import static com.dalnorex.clicktalesdk.TestHost.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.capture.TouchLayer;
import com.dalnorex.clicktalesdk.core.SdkPreferences;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.storage.EventStore;
import com.dalnorex.clicktalesdk.utils.FileUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds a fresh TestHost from TestHost.CONFIG and stops it afterwards, so SDK state
 * does not carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.CONFIG);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads UserCategory from every item. An item without that field makes getAsString fail, so
     * pass only items that carry it.
     */
    private static List<String> categories(List<JsonObject> items) {
        List<String> names = new ArrayList<>();
        for (JsonObject item : items) {
            names.add(item.get("UserCategory").getAsString());
        }
        return names;
    }

    @Test
    public void pageViewsAndEventsLoggedBeforeTheSessionAreReplayedOnceInOrder() throws Exception {
        Dalnorex.logPageView("Cart");
        Dalnorex.logEvent("Buy", "42");
        Dalnorex.logEvent("Tap");
        host.startWithActivity();
        List<JsonObject> items = host.upload(EventType.PAGE_VIEW, 2);

        List<JsonObject> all = new ArrayList<>();
        // For these items the category sits inside the nested FE_JSON object, so the order is
        // checked on that object.
        items.forEach(item -> all.add(item.getAsJsonObject("FE_JSON")));
        assertEquals(List.of("Cart", "Buy", "Tap", "UIApplicationDidBecomeActiveNotification", "Activity"), categories(all));
        assertEquals("42", ofType(items, EventType.USER_EVENT).get(0).get("UserKey").getAsString());
        assertEquals(8000, ofType(items, EventType.PAGE_VIEW).get(0).get("LogType").getAsInt());
        String firstSession = TestHost.sessionManager().getSessionId();

        // A new session id replays nothing that was already sent.
        TestHost.sessionManager().stop();
        // Waits until a session with a different id is running, so "Later" is logged in the second
        // session.
        TestHost.runUntil(() -> TestHost.sessionManager().isRunning() && !TestHost.sessionManager().getSessionId().equals(firstSession));
        Dalnorex.logEvent("Later");
        items = host.upload(EventType.USER_EVENT, 3);
        List<String> sent = categories(ofType(items, EventType.USER_EVENT));
        // Order across the two sessions is not asserted. Sorting leaves only the check that "Buy"
        // and "Tap" were each sent exactly once.
        sent.sort(null);
        assertEquals(List.of("Buy", "Later", "Tap"), sent);
    }

    @Test
    public void userIdAndPushTokenAreStoredAndSentOnceForTheSameValue() throws Exception {
        host.startWithActivity();
        Dalnorex.setUsedId("user-1");
        Dalnorex.setUsedId("user-1");
        Dalnorex.setGCMToken("token-1");
        Dalnorex.setGCMToken("token-1");
        List<JsonObject> items = host.upload(EventType.GCM_TOKEN_EVENT, 1);

        assertEquals("user-1", SdkPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId());
        assertEquals(1, ofType(items, EventType.USER_ID).size());
        assertEquals("user-1", ofType(items, EventType.USER_ID).get(0).get("UserID").getAsString());
        assertEquals("user-1", ofType(items, EventType.USER_ID_EVENT).get(0).get("UserKey").getAsString());
        assertEquals(1, ofType(items, EventType.GCM_TOKEN).size());
        JsonObject token = ofType(items, EventType.GCM_TOKEN).get(0);
        assertEquals("token-1", token.get("DeviceToken").getAsString());
        assertEquals(2, token.get("DeviceType").getAsInt());
        assertEquals(1, ofType(items, EventType.GCM_TOKEN_EVENT).size());
    }

    @Test
    public void lifecycleEventsAndBatteryLevelAreLogged() throws Exception {
        // The broadcast is sticky and sent before start, so it is already there when the SDK reads
        // the battery. Level 50 of scale 100 is reported as "50".
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<Activity> activity = host.startWithActivity();
        // Switching to landscape before another activity is created is what produces the
        // ORIENTATION_CHANGE item.
        RuntimeEnvironment.setQualifiers("+land");
        Robolectric.buildActivity(Activity.class).create();
        // Removing the task is what logs TERMINATED, checked below as 6000.
        Robolectric.buildService(CTService.class).create().get().onTaskRemoved(new Intent());
        activity.pause().stop();
        // Going to background uploads what was stored; the background event itself goes in the next round.
        TestHost.runUntil(() -> !ofType(host.uploaded(), EventType.APP_BECOME_ACTIVE).isEmpty() && zips().length == 0);
        List<JsonObject> items = host.upload(EventType.MOVED_TO_BACKGROUND, 1);

        assertEquals("50", ofType(items, EventType.BATTERY_LEVEL).get(0).get("UserKey").getAsString());
        assertEquals(1, ofType(items, EventType.APP_BECOME_ACTIVE).size());
        assertEquals(4001, ofType(items, EventType.ORIENTATION_CHANGE).get(0).get("LogType").getAsInt());
        assertEquals(6000, ofType(items, EventType.TERMINATED).get(0).get("LogType").getAsInt());
        assertEquals(3001, ofType(items, EventType.MOVED_TO_BACKGROUND).get(0).get("LogType").getAsInt());
    }

    /**
     * Builds a touchscreen event with one finger per (x, y) pair, with pointer ids 0, 1 and so on.
     * An odd trailing value is ignored.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Depth-first search of the view tree for the layer the SDK inserts. Returns null if none is
     * attached yet.
     */
    private static TouchLayer touchLayer(View view) {
        if (view instanceof TouchLayer) {
            return (TouchLayer) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TouchLayer found = touchLayer(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Formats each touch as "action@x,y", adding " xScale" only when a nonzero Scale is present.
     */
    private static List<String> touches(List<JsonObject> items) {
        List<String> found = new ArrayList<>();
        for (JsonObject touch : ofType(items, EventType.TOUCH)) {
            JsonObject point = touch.getAsJsonObject("Touch");
            found.add(touch.get("ActionType").getAsInt() + "@" + point.get("X").getAsInt() + "," + point.get("Y").getAsInt()
                    + (touch.has("Scale") && touch.get("Scale").getAsFloat() != 0 ? " x" + touch.get("Scale").getAsFloat() : ""));
        }
        return found;
    }

    @Test
    public void touchLayerReportsTapsPansPastTheDistanceAndPinches() throws Exception {
        Activity activity = host.startWithActivity().get();
        View content = new View(activity);
        content.setClickable(true);
        activity.setContentView(content);
        View decor = activity.getWindow().getDecorView();
        // The SDK attaches its layer to the decor view some time after setContentView, so
        // dispatching earlier would bypass it.
        TestHost.runUntil(() -> touchLayer(decor) != null);
        // Puts pointer index 1 into the action bits, so these up and down codes refer to the
        // second finger.
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent[] gestures = {
                // a tap
                touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_UP, 100, 100),
                // a pan: 30 px from the finger-down point is under the pan distance of 50, 60 px is past it
                touch(MotionEvent.ACTION_DOWN, 200, 300), touch(MotionEvent.ACTION_MOVE, 230, 300),
                touch(MotionEvent.ACTION_MOVE, 260, 300), touch(MotionEvent.ACTION_UP, 260, 300),
                // a pinch from a span of 200 px to 240 and 300
                touch(MotionEvent.ACTION_DOWN, 60, 200), touch(down, 60, 200, 260, 200),
                touch(MotionEvent.ACTION_MOVE, 40, 200, 280, 200), touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200),
                touch(up, 10, 200, 310, 200), touch(MotionEvent.ACTION_UP, 10, 200)};
        for (MotionEvent event : gestures) {
            decor.dispatchTouchEvent(event);
        }
        List<JsonObject> items = host.upload(EventType.TOUCH, 8);

        // The second finger moves the point to the midpoint, (60 + 260) / 2 = 160. Scale is
        // measured from the span at the first pinch move, so 240 px gives 1.0 and 300 / 240 gives
        // 1.25. The second finger's up is not reported.
        assertEquals(List.of("0@100,100", "0@200,300", "4@260,300", "0@260,300", "0@60,200", "0@160,200",
                "5@160,200 x1.0", "5@160,200 x1.25", "0@10,200"), touches(items));
    }

    @Test
    public void uncaughtExceptionIsStoredBeforeTheAppsHandlerRuns() throws Exception {
        List<Boolean> storedFirst = new ArrayList<>();
        // Installed before start, so the SDK's handler wraps this one. It records whether a
        // request was already stored when the app's handler ran.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> storedFirst.add(
                !EventStore.getRequestIds(RuntimeEnvironment.getApplication()).isEmpty()));
        host.startWithActivity();
        host.upload(EventType.PAGE_VIEW, 1);

        // Calls the handler that is now installed, the SDK's, directly instead of crashing a
        // thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        List<JsonObject> items = host.upload(EventType.CRASH_REPORT, 1);

        assertEquals(List.of(true), storedFirst);
        JsonObject crash = ofType(items, EventType.CRASH_REPORT).get(0);
        assertEquals("java.lang.IllegalStateException", crash.get("Reason").getAsString());
        assertTrue(crash.get("CrashData").getAsString().contains("boom"));
    }

    /**
     * Counts failed zip uploads by their log line under the "Dalnorex" tag.
     */
    private static long errors() {
        return ShadowLog.getLogsForTag("Dalnorex").stream().filter(log -> log.msg.startsWith("Error uploading zip")).count();
    }

    /**
     * File.listFiles returns null when the bulks directory does not exist, so callers rely on it
     * existing once the SDK has started.
     */
    private static File[] zips() {
        return FileUtils.getBulksDir().listFiles((dir, name) -> name.endsWith(".zip"));
    }

    @Test
    public void eventsAreUploadedEveryMinuteWhileRecordingAndUploadedZipsDeleted() throws Exception {
        host.startWithActivity();
        Dalnorex.logEvent("Timed");
        // 61 s of looper time passes the one-minute upload interval without an explicit upload
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestHost.runUntil(() -> !ofType(host.uploaded(), EventType.USER_EVENT).isEmpty());

        assertEquals("Timed", ofType(host.uploaded(), EventType.USER_EVENT).get(0).get("UserCategory").getAsString());
        TestHost.runUntil(() -> zips().length == 0);
    }

    @Test
    public void failedUploadKeepsTheZipForTheNextRoundAndAnExpiredZipIsDropped() throws Exception {
        host.startWithActivity();
        String backend = Urls.baseUrl;
        // Points uploads at a local port so the next round fails and logs an error.
        Urls.baseUrl = "http://localhost:1";
        Dalnorex.logEvent("Kept");
        // Triggers an upload round now instead of waiting for the minute timer.
        DalnorexCore.getInstance().getEvents().uploadPendingEvents();
        TestHost.runUntil(() -> errors() > 0);
        // The failed round leaves its zip on disk for the next one.
        assertEquals(1, zips().length);

        Urls.baseUrl = backend;
        List<JsonObject> items = host.upload(EventType.USER_EVENT, 1);
        assertEquals("Kept", ofType(items, EventType.USER_EVENT).get(0).get("UserCategory").getAsString());
        TestHost.runUntil(() -> zips().length == 0);

        // The configured buffer size, 24, is how many hours a zip is kept.
        Urls.baseUrl = "http://localhost:1";
        Dalnorex.logEvent("Expired");
        DalnorexCore.getInstance().getEvents().uploadPendingEvents();
        TestHost.runUntil(() -> errors() > 1);
        // Backdating the zip by 25 h, which is 90,000,000 ms, puts it one hour past the 24-hour
        // limit.
        assertTrue(zips()[0].setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        Urls.baseUrl = backend;
        Dalnorex.logEvent("Fresh");
        items = host.upload(EventType.USER_EVENT, 2);

        // "Kept" comes from the earlier round. "Fresh" is sent while the backdated zip is
        // discarded.
        assertEquals(List.of("Kept", "Fresh"), categories(ofType(items, EventType.USER_EVENT)));
        TestHost.runUntil(() -> zips().length == 0);
        // The expired zip must never reach the backend, not even in a later round.
        assertFalse(host.requests().contains("Expired"));
    }
}
