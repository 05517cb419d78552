package com.dalnorex.clicktalesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalnorex.clicktalesdk.CTService;
import com.dalnorex.clicktalesdk.stubs.StubVideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Runs the example app under Robolectric, doing the host's part: it shows the activity, lets the
 * main looper run, sends the app to background and starts CTService with the intents the SDK
 * sent, as Android would, with the stand-in video encoder as the device's. Run: mvn test -Dtest=ExampleRun -Dbackend=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = StubVideoEncoder.ShadowEncoder.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Installed before the activity is built, so the shadowed encoder is in place before the
        // SDK starts.
        StubVideoEncoder.install();
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The app stays in the foreground for 5000 ms unless -Dforeground gives another value.
        loop(Long.getLong("foreground", 5000));
        // Pausing and stopping the activity sends the app to background; the next loop lets the
        // SDK react and queue its service intents.
        activity.pause().stop();
        loop(500);
        ServiceController<CTService> service = null;
        int startId = 0;
        Intent intent;
        // Drains the service starts the SDK asked for, in order. The first creates the service,
        // later ones reuse it, and each gets a new start id counting up from 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service = service == null ? Robolectric.buildService(CTService.class, intent).create() : service.withIntent(intent);
            service.startCommand(0, ++startId);
        }
        // The last intent asks for the finalize after the pause timeout, on CTService's own thread.
        loop(Long.getLong("finalize", 20000));
    }

    /** Lets the app run for the given time: the host's clock moves with real time. */
    private static void loop(long millis) throws InterruptedException {
        // Steps of 20 ms, so 5000 ms takes 250 rounds. Sleeping as well keeps real time in step
        // with the looper's clock, so other threads get that time to run.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
