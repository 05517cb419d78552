package com.dalnorex.clicktalesdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalnorex.clicktalesdk.DalnorexCore;
import com.dalnorex.clicktalesdk.core.SdkPreferences;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device and the app, read from the Android APIs.
 */
public class DeviceInfo {

    private static final String SDK_VERSION = "1.0.0";
    private static final String FE_TYPE = "Android";
    /**
     * The backend's device type code for Android.
     */
    private static final int DEVICE_TYPE_ANDROID = 2;

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getFeType() {
        return FE_TYPE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getDeviceType() {
        return DEVICE_TYPE_ANDROID;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            // The result is null when the package is not found, and versionName itself may be
            // null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The battery charge in percent, or -1 when it cannot be read.
     */
    public static int getBatteryLevel(Context context) {
        // With a null receiver this only reads the last battery broadcast and registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Integer percent, rounded down: level 150 at scale 200 gives 75.
        return level * 100 / scale;
    }

    /**
     * One of BatteryManager's BATTERY_STATUS values, or -1 when it cannot be read.
     */
    public static int getBatteryState(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    public static int getOrientation(Context context) {
        // One of Configuration's ORIENTATION values.
        return context.getResources().getConfiguration().orientation;
    }

    public static String getCarrierName(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when there is no telephony service.
        return telephony == null ? null : telephony.getNetworkOperatorName();
    }

    /**
     * 2 on Wi-Fi, 3 on mobile data, 0 on any other connected network, -1 with no connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A network that exists but is not connected counts as no connection.
        if (network == null || !network.isConnected()) {
            return -1;
        }
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                return 3;
            default:
                return 0;
        }
    }

    public static String getPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The id that groups stored events for one upload: the device id once it is known, a new id
     * before that.
     */
    public static String getDeviceId() {
        String deviceId = SdkPreferences.getInstance(DalnorexCore.getInstance().getContext()).getDeviceUuid();
        // With no stored device id, every call returns a new random id, so two calls before the id
        // is known never match.
        return deviceId != null ? deviceId : generateId();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
