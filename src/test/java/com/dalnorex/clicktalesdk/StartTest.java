package com.dalnorex.clicktalesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.environment.Environment;
import com.dalnorex.clicktalesdk.session.Defaults;
import com.dalnorex.clicktalesdk.utils.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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

    @Test
    public void secondStartIsIgnoredWithItsCallbackAndKeys() throws Exception {
        host = new TestHost(TestHost.CONFIG);
        Application app = RuntimeEnvironment.getApplication();
        Dalnorex.start(app, callback, "key-1", "app-1");
        Dalnorex.start(app, null, "key-2", "app-2");
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.runUntil(() -> calls.size() == 2 && host.requestsContain("POST /session "));

        assertFalse(host.requests().contains("key-2"));
    }

    @Test
    public void sessionRestartedInTheForegroundIsCreatedUnderItsOwnId() throws Exception {
        host = new TestHost(TestHost.CONFIG);
        Dalnorex.start(RuntimeEnvironment.getApplication(), callback, "key-1", "app-1");
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.runUntil(() -> calls.size() == 2 && host.requestsContain("POST /session "));
        TestHost.sessionManager().stop();
        TestHost.runUntil(() -> calls.size() == 4);

        String second = calls.get(2).substring(3);
        TestHost.runUntil(() -> host.requestsContain("POST /session key=key-1 app=app-1 -> 200 session=" + second));
    }

    @Test
    public void disabledConfigurationStartsNoSession() throws Exception {
        host = new TestHost("[{\"ID\":1,\"Value\":\"false\"}]");
        Dalnorex.start(RuntimeEnvironment.getApplication(), callback, "key-1", "app-1");
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.runUntil(() -> TestHost.sessionManager().hasConfiguration());
        Thread.sleep(200);
        TestHost.runUntil(() -> true);

        assertFalse(DalnorexCore.getInstance().isReady());
        assertFalse(host.requests().contains("/session"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void failedConfigurationRequestLeavesTheSdkNotReadyAndLogsTheError() throws Exception {
        host = new TestHost("not a configuration");
        Dalnorex.start(RuntimeEnvironment.getApplication(), callback, "key-1", "app-1");
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.runUntil(() -> ShadowLog.getLogsForTag("Dalnorex").stream().anyMatch(log -> log.msg.startsWith("Error requesting configuration")));

        assertFalse(TestHost.sessionManager().isConfigurationPending());
        assertFalse(DalnorexCore.getInstance().isReady());
        assertFalse(host.requests().contains("/session"));
    }

    @Test
    public void devModeSwitchesToDevAndTurnsInfoOutputOn() throws Exception {
        host = new TestHost(TestHost.CONFIG);
        Logger.info("hidden");
        Dalnorex.setDevMode(true);
        Dalnorex.setDevMode(false);
        Logger.info("shown");

        assertEquals(Environment.DEV, Defaults.environment);
        assertEquals(List.of("shown"), ShadowLog.getLogsForTag("Dalnorex").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
