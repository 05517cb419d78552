package com.dalnorex.clicktalesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.core.SdkPreferences;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.environment.Environment;
import com.dalnorex.clicktalesdk.network.RequestDispatcher;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.session.Defaults;
import com.dalnorex.clicktalesdk.session.SessionManager;
import com.dalnorex.clicktalesdk.storage.DatabaseHelper;
import com.dalnorex.clicktalesdk.stubs.BackendStub;
import com.dalnorex.clicktalesdk.utils.FileUtils;
import com.dalnorex.clicktalesdk.utils.ImageUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: a fresh SDK per test (Robolectric keeps static state between tests),
 * the backend stand-in on localhost, and a main looper that runs until a condition holds.
 */
public class TestHost {

    public final BackendStub backend;
    public final File data;

    public TestHost(String config) throws Exception {
        reset();
        data = Files.createTempDirectory("backend").toFile();
        File configFile = new File(data, "config.json");
        Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
        backend = new BackendStub(0, data, configFile);
        backend.start();
        Urls.baseUrl = "http://localhost:" + backend.getPort();
    }

    public static final String CONFIG = "[{\"ID\":1,\"Value\":\"true\"},{\"ID\":3,\"Value\":\"3\"},{\"ID\":9,\"Value\":\"2\"},"
            + "{\"ID\":12,\"Value\":\"24\"},{\"ID\":15,\"Value\":\"1\"},{\"ID\":16,\"Value\":\"50\"},{\"ID\":19,\"Value\":\"1\"}]";

    public static void reset() {
        if (ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance") != null) {
            ((DatabaseHelper) ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance")).close();
        }
        for (Class<?> singleton : new Class<?>[]{DalnorexCore.class, SdkPreferences.class, DatabaseHelper.class, RequestDispatcher.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ((Map<?, ?>) ReflectionHelpers.getField(ComponentRegistry.getInstance(), "workers")).clear();
        ReflectionHelpers.setStaticField(FileUtils.class, "recorderDir", null);
        ReflectionHelpers.setStaticField(FileUtils.class, "bulksDir", null);
        ReflectionHelpers.setStaticField(CTWifiReceiver.class, "registered", null);
        ImageUtils.screenSize = null;
        Defaults.environment = Environment.PROD;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public String requests() throws Exception {
        File log = new File(data, "requests.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper, the host's clock moving with real time, until the condition holds (10 s at most). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    public boolean requestsContain(String text) {
        try {
            return requests().contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the SDK as an app does and shows an activity until the session runs. */
    public ActivityController<Activity> startWithActivity() throws Exception {
        Dalnorex.start(RuntimeEnvironment.getApplication(), "key-1", "app-1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        runUntil(() -> sessionManager().isRunning() && DalnorexCore.getInstance().isReady());
        return activity;
    }

    public static SessionManager sessionManager() {
        return (SessionManager) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.CONFIGURATION);
    }

    /** Packs and uploads the stored events as the upload timer does, and waits until the stand-in holds count items of type. */
    public List<JsonObject> upload(EventType type, int count) throws Exception {
        DalnorexCore.getInstance().getEvents().uploadPendingEvents();
        runUntil(() -> ofType(uploaded(), type).size() >= count);
        return uploaded();
    }

    /** The items the stand-in stored, in the order received. */
    public List<JsonObject> uploaded() {
        List<JsonObject> items = new ArrayList<>();
        File[] files = new File(data, "events").listFiles();
        try {
            for (File file : files == null ? new File[0] : files) {
                for (String line : Files.readAllLines(file.toPath())) {
                    items.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return items;
    }

    /** The items of one event type, seen by the URL the SDK stored with each. */
    public static List<JsonObject> ofType(List<JsonObject> items, EventType type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            if (item.get("FE_URL").getAsString().endsWith(Urls.trackUrl(type).substring(Urls.baseUrl.length()))) {
                found.add(item.getAsJsonObject("FE_JSON"));
            }
        }
        return found;
    }

    public void stop() {
        backend.stop();
    }
}
