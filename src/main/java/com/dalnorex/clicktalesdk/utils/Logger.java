/*
 * Wraps android.util.Log under one shared tag. debug and info print only in the DEV environment,
 * and both log at info level; error prints in every environment. Null messages are dropped.
 */
package com.dalnorex.clicktalesdk.utils;

import android.util.Log;

import com.dalnorex.clicktalesdk.environment.Environment;
import com.dalnorex.clicktalesdk.session.Defaults;

public class Logger {

    public static String tag = "Dalnorex";

    public static void debug(String message) {
        if (Defaults.environment != Environment.DEV || message == null) return;
        Log.i(tag, message);
    }

    public static void info(String message) {
        if (Defaults.environment != Environment.DEV || message == null) return;
        Log.i(tag, message);
    }

    public static void error(String message) {
        if (message == null) return;
        Log.e(tag, message);
    }

}
