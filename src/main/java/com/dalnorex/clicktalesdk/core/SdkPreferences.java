/*
 * Keeps SDK settings in one private SharedPreferences file, reached through one shared instance.
 * Each getter reads a fixed key and falls back to a default: null for strings and 1 for the frame
 * rate. Each setter writes its key with apply(), so the write is queued to disk in the background
 * rather than committed before the call returns. getFirstSeen is the one getter that also writes:
 * it stores the time of its first call so that later calls return the same value.
 */
package com.dalnorex.clicktalesdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SdkPreferences {


    private SharedPreferences preferences;

    private static String configurationKey = "dalnorex_configuration";
    private static String deviceUuidKey = "device_uuid";
    private static String sessionsQueueKey = "key_sessions_upload_queue";
    private static String firstSeenKey = "key_first_seen1";
    private static String gcmTokenKey = "key_gcm_registration_token";
    private static String userIdKey = "key_user_id";
    private static String fpsKey = "key_fps";




    private Gson gson;
    private static volatile SdkPreferences instance = null;
    private static final Object lock = new Object();

    /**
     * Double-checked locking. The volatile field lets the unlocked first check see a fully built
     * instance, and the second check under the lock stops two threads that both saw null from each
     * building one. Only the first caller's Context is used; contexts passed on later calls are
     * ignored.
     */
    public static SdkPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SdkPreferences(context);
                }
            }
        }
        return instance;
    }
    private SdkPreferences() {}

    private SdkPreferences(Context context) {
        preferences = context.getSharedPreferences("com.dalnorex.clicktalesdk.PREFERENCE", Context.MODE_PRIVATE);
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public String getDeviceUuid() {
        return preferences.getString(deviceUuidKey, null);
    }

    public void setDeviceUuid(String deviceUuid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(deviceUuidKey, deviceUuid);
        editor.apply();
    }

    /**
     * Returns the first-seen time in whole seconds. -1 marks an absent key, and in that case the
     * current time is stored and returned, e.g. a clock reading of 123456 ms is stored as 123. Two
     * threads calling before either write lands can each store their own time.
     */
    public long getFirstSeen() {
        long firstSeen = preferences.getLong(firstSeenKey, -1);
        if (firstSeen == -1) {
            firstSeen = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(firstSeenKey, firstSeen);
            editor.apply();
        }
        return firstSeen;
    }

    public String getGcmToken() {
        return preferences.getString(gcmTokenKey, null);
    }

    public void setGcmToken(String registrationToken) {
        preferences.edit().putString(gcmTokenKey, registrationToken).apply();
    }

    public String getUserId() {
        return preferences.getString(userIdKey, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(userIdKey, userId).apply();
    }

    public int getFps() {
        return preferences.getInt(fpsKey, 1);
    }

    public void setFps(int fps) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(fpsKey, fps);
        editor.apply();
    }

}
