package com.dalnorex.clicktalesdk.example;

import android.app.Application;

import com.dalnorex.clicktalesdk.Dalnorex;
import com.dalnorex.clicktalesdk.DalnorexCallback;
import com.dalnorex.clicktalesdk.api.Urls;

/**
 * The example app: points the SDK at the backend given as -Dbackend (the stand-in on localhost by
 * default), turns dev mode on and starts the SDK.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before start: every request reads baseUrl when it is built, not when it is
        // sent.
        Urls.baseUrl = System.getProperty("backend", "http://localhost:8080");
        Dalnorex.setDevMode(true);
        // The key and app id given here go into every backend request.
        Dalnorex.start(this, new DalnorexCallback() {
            @Override
            public void onSessionIDCreated(String sessionID) {
                System.out.println("Session id: " + sessionID);
            }

            @Override
            public void onSessionURLCreated(String URL) {
                System.out.println("Session URL: " + URL);
            }
        }, "example-key", "example-app");
    }
}
