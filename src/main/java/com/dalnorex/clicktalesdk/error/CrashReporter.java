package com.dalnorex.clicktalesdk.error;

import com.dalnorex.clicktalesdk.DalnorexCore;

/**
 * Stores an uncaught exception as a crash report, then hands it to the handler that was installed
 * before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter() {
        // Reads the default handler at construction. After the report is stored, that handler
        // runs; without one, storing is the only effect.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        DalnorexCore.getInstance().getEvents().sendCrashReport(throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
