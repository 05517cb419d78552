package com.dalnorex.clicktalesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.dalnorex.clicktalesdk.api.Urls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private TestHost host;
    private final List<String> calls = new ArrayList<>();
    private final DalnorexCallback callback = new DalnorexCallback() {
        @Override
        public void onSessionIDCreated(String sessionID) {
            calls.add("id " + sessionID);
        }

        @Override
        public void onSessionURLCreated(String URL) {
            calls.add("url " + URL);
        }
    };

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startFetchesDeviceIdAndConfigurationThenCreatesTheSession() throws Exception {
        host = new TestHost(TestHost.CONFIG);
        Application app = RuntimeEnvironment.getApplication();
        Dalnorex.start(app, callback, "key-1", "app-1");
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.runUntil(() -> calls.size() == 2 && host.requestsContain("/session key"));

        String sessionId = calls.get(0).substring(3);
        assertEquals("url " + Urls.dashboardUrl(sessionId), calls.get(1));
        String log = host.requests();
        assertTrue(log, log.matches("(?s)GET /device/id key=key-1 app=app-1.*POST /config key=key-1 app=app-1.*"
                + "GET /session/id key=key-1 app=app-1 -> 200 id=" + sessionId + ".*POST /session key=key-1 app=app-1 -> 200 session=" + sessionId + ".*"));
        assertTrue(DalnorexCore.getInstance().isReady());
    }
}
