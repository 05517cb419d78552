package com.dalnorex.clicktalesdk;

import static com.dalnorex.clicktalesdk.TestHost.ofType;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.api.Urls;
import com.dalnorex.clicktalesdk.capture.ImageQuality;
import com.dalnorex.clicktalesdk.capture.ScreenshotTaker;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.stubs.StubVideoEncoder;
import com.dalnorex.clicktalesdk.utils.FileUtils;
import com.dalnorex.clicktalesdk.utils.ImageUtils;
import com.dalnorex.clicktalesdk.video.VideoUploader;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Encoding goes through StubVideoEncoder.ShadowEncoder, and the encoder is installed again before
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubVideoEncoder.ShadowEncoder.class)
public class RecordingTest {

    private TestHost host;
    private ServiceController<CTService> service;
    /**
     * Each startCommand gets a new id, as Android gives every start of a running service.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.CONFIG);
        StubVideoEncoder.install();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts CTService with each intent the SDK sent, as Android does. */
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The first intent creates the service. Later ones go to the same instance, so its
            // looper thread is the one checked on destroy.
            service = service == null ? Robolectric.buildService(CTService.class, intent).create() : service.withIntent(intent);
            service.startCommand(0, ++startId);
        }
    }

    /**
     * Advances the main looper in 100 ms steps and sleeps 5 ms each step so background threads can
     * save frames. 1600 ms is 16 steps, and partial steps round up.
     */
    private static void runFor(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * File.list returns null for a missing folder, which is read here as no frames.
     */
    private static String[] frames(String sessionId) {
        String[] names = new File(FileUtils.getRecorderDir(), sessionId).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void framesAreSavedScaledOneFolderASessionNumberedOnAcrossPauses() throws Exception {
        ActivityController<Activity> activity = host.startWithActivity();
        String sessionId = TestHost.sessionManager().getSessionId();
        String screen = activity.get().getLocalClassName();
        runFor(Duration.ofMillis(1600));
        int count = frames(sessionId).length;

        // With count files, a file numbered count means numbering starts at 1 with no gaps.
        assertTrue(Arrays.asList(frames(sessionId)).contains(screen + "_" + count + ".jpg"));
        Bitmap frame = BitmapFactory.decodeFile(new File(FileUtils.getRecorderDir(), sessionId + "/" + screen + "_1.jpg").getPath());
        // LOW quality scales the 470 px high screen to 320 px, each side rounded up to even.
        assertEquals(218, frame.getWidth());
        assertEquals(320, frame.getHeight());

        activity.pause().resume();
        TestHost.runUntil(() -> frames(sessionId).length > count);
        assertTrue(Arrays.asList(frames(sessionId)).contains(screen + "_" + (count + 1) + ".jpg"));

        TestHost.sessionManager().stop();
        TestHost.runUntil(() -> TestHost.sessionManager().isRunning() && !TestHost.sessionManager().getSessionId().equals(sessionId));
        String next = TestHost.sessionManager().getSessionId();
        TestHost.runUntil(() -> frames(next).length > 0);
        assertEquals(screen + "_1.jpg", frames(next)[0]);
    }

    @Test
    public void recordingStoppedBeforeItsPostedStartRunsTakesNoFrames() throws Exception {
        ActivityController<Activity> activity = host.startWithActivity();
        String sessionId = TestHost.sessionManager().getSessionId();
        activity.pause();
        runFor(Duration.ofMillis(500));
        int count = frames(sessionId).length;

        // Resumed and paused again before the main looper runs the recorder's posted start.
        DalnorexCore.getInstance().onActivityResumed(activity.get());
        DalnorexCore.getInstance().onActivityPaused(activity.get());
        // Two seconds would be enough for several frames, so an unchanged count shows the
        // cancelled start took none.
        runFor(Duration.ofSeconds(2));
        assertEquals(count, frames(sessionId).length);
    }

    @Test
    public void frameHandedToTheSaverKeepsItsPixelsWhenTheScreenRedraws() throws Exception {
        ActivityController<Activity> controller = host.startWithActivity();
        View content = controller.get().findViewById(android.R.id.content);
        content.setBackgroundColor(Color.RED);
        Bitmap[] taken = new Bitmap[2];
        // The callback keeps each bitmap by name so both captures can be compared after the colour
        // change.
        ScreenshotTaker taker = new ScreenshotTaker((bitmap, rects, name) -> taken[name.equals("first") ? 0 : 1] = bitmap);
        taker.takeScreenshot(controller.get(), "first", null, null);
        // Running the looper completes the capture before the background turns blue.
        shadowOf(Looper.getMainLooper()).idle();
        content.setBackgroundColor(Color.BLUE);
        taker.takeScreenshot(controller.get(), "second", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        int[] at = new int[2];
        // Pixels are read 5 px inside the content view's screen position.
        content.getLocationOnScreen(at);
        assertEquals(Color.BLUE, taken[1].getPixel(at[0] + 5, at[1] + 5));
        assertEquals(Color.RED, taken[0].getPixel(at[0] + 5, at[1] + 5));
    }

    /**
     * Maps a point given relative to the view onto the scaled frame. Casting truncates, and values
     * under 40 per channel allow for JPEG noise around black.
     */
    private static boolean black(Bitmap frame, View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        double scale = ImageUtils.getScaleFactor(ImageQuality.LOW);
        int pixel = frame.getPixel((int) ((location[0] + x) * scale), (int) ((location[1] + y) * scale));
        return Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void hiddenViewsPasswordFieldsAndMarkedPageElementsAreBlackInFrames() throws Exception {
        // Starts the SDK directly, so the views, hiding and web view are set up before the
        // activity first resumes.
        Dalnorex.start(RuntimeEnvironment.getApplication(), "key-1", "app-1");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView greeting = new TextView(activity);
        greeting.setBackgroundColor(Color.YELLOW);
        TextView card = new TextView(activity);
        card.setBackgroundColor(Color.BLUE);
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setBackgroundColor(Color.RED);
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setBackgroundColor(Color.RED);
        WebView web = new WebView(activity);
        // Every child is 60 px high and stacked in this order. Points at y 30 fall inside the
        // child.
        for (View view : new View[]{greeting, card, new View(activity), password, pin, new View(activity), web}) {
            layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        }
        activity.setContentView(layout);
        Dalnorex.hideView(card);
        Dalnorex.setWebView(web);
        controller.start().resume().visible();

        // Waits until the SDK asks the page for its marked elements, then answers for the page.
        TestHost.runUntil(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("dalnorex-hide"));
        // The reply is a JSON-encoded string holding one rectangle, as evaluateJavascript returns
        // values.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"[{l:0,t:0,r:50,b:20}]\"");
        String sessionId = TestHost.sessionManager().getSessionId();
        TestHost.runUntil(() -> frames(sessionId).length > 0);
        Thread.sleep(300);
        Bitmap frame = BitmapFactory.decodeFile(new File(FileUtils.getRecorderDir(), sessionId + "/" + frames(sessionId)[0]).getPath());

        assertTrue(black(frame, card, 100, 30));
        assertTrue(black(frame, password, 100, 30));
        assertTrue(black(frame, pin, 100, 30));
        // The page's 50 x 20 rectangle is 75 x 30 screen pixels at density 1.5.
        assertTrue(black(frame, web, 60, 25));
        assertFalse(black(frame, greeting, 100, 20));
        // (150, 40) lies outside the 75 x 30 scaled rectangle, so the rest of the web view stays
        // visible.
        assertFalse(black(frame, web, 150, 40));

        // Both password and pin produce a single PASSWORD_FIELDS item, not one per field.
        controller.pause().resume();
        java.util.List<com.google.gson.JsonObject> items = host.upload(EventType.PASSWORD_FIELDS, 1);
        assertEquals(1, ofType(items, EventType.PASSWORD_FIELDS).size());
        assertEquals(1, ofType(items, EventType.SECURE_VIEWS).size());
    }

    @Test
    public void viewHiddenWhileRecordingIsBlackInTheFollowingFrames() throws Exception {
        ActivityController<Activity> controller = host.startWithActivity();
        String sessionId = TestHost.sessionManager().getSessionId();
        TextView late = new TextView(controller.get());
        late.setBackgroundColor(Color.GREEN);
        controller.get().<ViewGroup>findViewById(android.R.id.content).addView(late, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        Dalnorex.hideView(late);
        runFor(Duration.ofMillis(1600));
        // Picks the highest-numbered frame, the one most likely taken after hideView.
        String newest = Arrays.stream(frames(sessionId)).max(Comparator.comparingInt(name -> Integer.parseInt(name.replaceAll("\\D", "")))).get();
        Bitmap frame = BitmapFactory.decodeFile(new File(FileUtils.getRecorderDir(), sessionId + "/" + newest).getPath());

        assertTrue(black(frame, late, 100, 30));
    }

    @Test
    public void finalizeAfterThePauseStopsTheSessionEncodesItAndUploadsVideoAndEvents() throws Exception {
        ActivityController<Activity> activity = host.startWithActivity();
        String sessionId = TestHost.sessionManager().getSessionId();
        runFor(Duration.ofSeconds(2));
        activity.pause().stop();
        deliverServiceIntents();
        // 16 s of looper time lets the delayed finalize run, encoding and the video upload.
        runFor(Duration.ofSeconds(16));
        File video = new File(FileUtils.getRecorderDir(), sessionId + ".mp4");
        TestHost.runUntil(() -> host.requestsContain("/upload/video") && !video.exists());
        host.upload(EventType.MOVED_TO_BACKGROUND, 1);

        assertFalse(TestHost.sessionManager().isRunning());
        assertFalse(new File(FileUtils.getRecorderDir(), sessionId).exists());
        // The stand-in encoder's samples are the raw frames: 218 x 320 ARGB each.
        long frameBytes = 218 * 320 * 4;
        // At least three frames must have reached the encoder.
        assertTrue(new File(host.data, "videos/" + sessionId + ".mp4").length() >= 3 * frameBytes);

        // Reads the service's private looper. After destroy its thread must end within 2 s.
        Thread thread = ((Looper) ReflectionHelpers.getField(service.get(), "looper")).getThread();
        service.destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void sessionTimeoutIsGivenInMinutes() throws Exception {
        host.stop();
        // Inserts entry 13 with value "2" before the closing bracket of the configuration list. It
        // is read as 2 minutes.
        host = new TestHost(TestHost.CONFIG.replace("]", ",{\"ID\":13,\"Value\":\"2\"}]"));
        host.startWithActivity();
        Intent finalize = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        // The 1000 ms tolerance allows for time that passes before the delay is computed.
        assertEquals(2 * 60 * 1000, finalize.getLongExtra("extra_delay", 0), 1000);
    }

    private static VideoUploader uploader() {
        return (VideoUploader) ComponentRegistry.getInstance().getService(ServiceFactory.ServiceType.VIDEO);
    }

    private static File video(String name) throws Exception {
        File video = new File(FileUtils.getRecorderDir(), name);
        // Eight fixed bytes, compared byte for byte after upload to show the file is sent
        // unchanged.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        return video;
    }

    private static void network(int type) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void failedVideoUploadIsRetriedWithAGrowingDelayAndDroppedAfterTenRounds() throws Exception {
        Dalnorex.start(RuntimeEnvironment.getApplication(), "key-1", "app-1");
        network(ConnectivityManager.TYPE_WIFI);
        File video = video("failing.mp4");
        Urls.baseUrl = "http://localhost:1";

        uploader().startUpload(2);
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(3 * 60 * 1000, retry.getLongExtra("extra_delay", 0));
        assertEquals(3, retry.getIntExtra("extra_attempt", 0));
        assertTrue(video.exists());

        uploader().startUpload(9);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(video.exists());
    }

    @Test
    public void refusedNetworkWaitsForTheWifiReceiverWhichRestartsTheUpload() throws Exception {
        Dalnorex.start(RuntimeEnvironment.getApplication(), "key-1", "app-1");
        network(ConnectivityManager.TYPE_MOBILE);
        File video = video("waiting.mp4");

        // Without a configuration the capture mode is 1: Wi-Fi only.
        uploader().startUpload(0);
        assertTrue(video.exists());
        assertFalse(host.requestsContain("/upload/video"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast on a mobile network starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        network(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceIntents();
        TestHost.runUntil(() -> !video.exists());

        assertArrayEquals(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'}, Files.readAllBytes(new File(host.data, "videos/waiting.mp4").toPath()));
    }

    @Test
    public void beforeKitKatFramesAreEncodedWithJCodecInCaptureOrder() throws Exception {
        Dalnorex.start(RuntimeEnvironment.getApplication(), "key-1", "app-1");
        File session = new File(FileUtils.getRecorderDir(), "legacy");
        session.mkdirs();
        // Written out of capture order, with numbers past 9; frame n is grey n * 20.
        for (int n : new int[]{10, 1, 11, 3, 2}) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(n * 20, n * 20, n * 20));
            try (FileOutputStream out = new FileOutputStream(new File(session, "frame_" + n + ".jpg"))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so later tests see the real value even if encoding
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            uploader().encodeSessions();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(FileUtils.getRecorderDir(), "legacy.mp4")));
        int previous = Integer.MIN_VALUE;
        // In capture order 1, 2, 3, 10, 11 the greys are 20, 40, 60, 200 and 220. Each step is at
        // least 20, which leaves margin over the 10 required after compression.
        for (int i = 0; i < 5; i++) {
            int luma = grab.getNativeFrame().getPlaneData(0)[0];
            assertTrue("frame " + i + " luma " + luma + " after " + previous, luma > previous + 10);
            previous = luma;
        }
        // Encoding removes the session's frame folder.
        assertFalse(session.exists());
    }
}
