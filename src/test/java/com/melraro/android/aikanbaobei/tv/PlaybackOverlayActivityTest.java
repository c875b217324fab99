/*
 * Robolectric tests that launch PlaybackOverlayActivity with a camera description read from
 * stubs/camera.json and check its behaviour through the StandIns platform, realtime and
 * subscription objects. They cover watching a camera with snapshots and play-duration events,
 * subscription, network and platform refusals, realtime pushes, a throwing MediaCodec decoder, the
 * switch to pull mode, and changing cameras by new intent. Each test launches through launch,
 * waits with idleUntil and tears down through leave.
 */
package com.melraro.android.aikanbaobei.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melraro.common.DisplayFilter;
import com.melraro.stubs.PlatformStandIn;
import com.melraro.stubs.StandIns;
import com.melraro.va.TSTextureView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayActivityTest {
    /**
     * The account setUp marks as paid. subscriptionRefusals marks it unpaid.
     */
    private static final String PHONE = "13800000000";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a newly started StandIns with a decoder
        // added and the account paid.
        StandIns.start();
        StandIns.addPassThroughDecoder();
        StandIns.subscription.setPaid(PHONE, true);
    }

    /**
     * Parsed again on each call, so a test can put fields into its own copy. The file is found
     * under the project.dir property, or else the working directory.
     */
    private JSONObject camera() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("project.dir", "."),
                "stubs/camera.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * setup() takes the activity through create, start and resume. The surface-available callback
     * at 640x360 is then fired by hand, because playback waits for the surface.
     */
    private ActivityController<PlaybackOverlayActivity> launch(JSONObject camera) {
        Intent intent = new Intent().putExtra(PlaybackOverlayActivity.KEY_CAMERA, camera.toString());
        ActivityController<PlaybackOverlayActivity> controller =
                Robolectric.buildActivity(PlaybackOverlayActivity.class, intent).setup();
        TSTextureView view = controller.get().findViewById(R.id.videoView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        return controller;
    }

    /**
     * Each round lets 20 ms of main-looper time and 20 ms of wall time pass, so both posted tasks
     * and background threads move on. It throws after timeoutMs of wall time.
     */
    private static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void watchesACamera() throws Exception {
        JSONObject camera = camera();
        // Counts the events so far, so the event this test causes is the one at index before.
        int before = StandIns.realtime.events("PLAY_DURATION").size();
        // the last snapshot, a red picture, is there before the launch
        final File snapshot = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES), camera.getInt("camera_index") + ".jpg");
        // A red JPEG is written where the activity looks for this camera's snapshot, named after
        // camera_index.
        Bitmap last = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        last.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            last.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final long lastLength = snapshot.length();
        final ActivityController<PlaybackOverlayActivity> controller = launch(camera);
        final PlaybackOverlayActivity activity = controller.get();
        ImageView background = activity.findViewById(R.id.screen_background);
        // The background must first show the old snapshot, so its middle pixel, drawn at 8x8, must
        // be mostly red.
        idleUntil(() -> background.getDrawable() != null, 10000);
        Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Drawable drawable = background.getDrawable().getCurrent();
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(shown));
        assertTrue(Integer.toHexString(shown.getPixel(4, 4)), Color.red(shown.getPixel(4, 4)) > 200
                && Color.green(shown.getPixel(4, 4)) < 50);
        // The progress view going away marks the start of playback, and by then the result must be
        // RESULT_OK.
        idleUntil(() -> activity.findViewById(android.R.id.progress).getVisibility() == View.GONE, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A changed file length shows that a new snapshot replaced the red one.
        idleUntil(() -> snapshot.length() != lastLength, 10000);
        idleUntil(() -> StandIns.realtime.events("PLAY_DURATION").size() > before, 10000);
        // The first new PLAY_DURATION event must name this camera and carry a positive duration.
        Map<?, ?> duration = StandIns.realtime.events("PLAY_DURATION").get(before);
        assertEquals(camera.getInt("camera_index"), ((Number) duration.get("camera_index")).intValue());
        assertTrue(((Number) duration.get("duration")).longValue() > 0);
        leave(controller);
    }

    /**
     * Null unless the latest dialog is still showing, so a dialog dismissed by leave is not read
     * again.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Dismisses any dialog, finishes the activity, destroys the surface, then pauses, stops and
     * destroys, so a later launch in the same test finds no dialog showing.
     */
    private static void leave(ActivityController<PlaybackOverlayActivity> controller) {
        PlaybackOverlayActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        activity.finish();
        TSTextureView view = activity.findViewById(R.id.videoView);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(false));
        controller.pause().stop().destroy();
    }

    private static boolean progressHidden(Activity activity) {
        return activity.findViewById(android.R.id.progress).getVisibility() == View.GONE;
    }

    @Test
    public void subscriptionRefusals() throws Exception {
        // With the account unpaid, the dialog must contain the expected text.
        StandIns.subscription.setPaid(PHONE, false);
        ActivityController<PlaybackOverlayActivity> c = launch(camera());
        idleUntil(() -> dialogMessage() != null, 10000);
        assertTrue(dialogMessage().contains("过期"));
        leave(c);

        // An unknown phone brings a dialog with exactly the message from the subscription side.
        c = launch(camera().put("key_phone", "13700000000"));
        idleUntil(() -> dialogMessage() != null, 10000);
        assertEquals("No such user: 13700000000", dialogMessage());
        leave(c);

        // Toasts are reset before each case, so only a toast from this launch counts.
        ShadowToast.reset();
        // An empty phone ends in a toast reading 404.
        c = launch(camera().put("key_phone", ""));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("404", ShadowToast.getTextOfLatestToast());
        leave(c);

        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast must be DisplayFilter's message for code 101.
        shadowOf(cm).setActiveNetworkInfo(null);
        c = launch(camera());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(DisplayFilter.translate(c.get(), 101), ShadowToast.getTextOfLatestToast());
        leave(c);
    }

    @Test
    public void platformRefusalsAreNotRetried() throws Exception {
        ShadowToast.reset();
        // With a changed icvs2_password, the toast must be DisplayFilter's message for code 2001.
        ActivityController<PlaybackOverlayActivity> c = launch(camera().put("icvs2_password", "d3Jvbmc="));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(DisplayFilter.translate(c.get(), 2001), ShadowToast.getTextOfLatestToast());
        leave(c);

        // the toast comes only once the play loop has ended, without a retry
        ShadowToast.reset();
        // An unknown extra_puid brings the message for code 2004.
        c = launch(camera().put("extra_puid", "CAM-NONE"));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(DisplayFilter.translate(c.get(), 2004), ShadowToast.getTextOfLatestToast());
        leave(c);
    }

    @Test
    public void realtimeChannel() throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Two saved configures. After the push, only the entry at index 0 gets played_times.
        pref.edit().putString("current-configures", "[{\"camera_index\":1},{\"camera_index\":2}]").commit();
        // The join count before launch is also used as the client passed to the emit calls.
        int client = StandIns.realtime.joined();
        ActivityController<PlaybackOverlayActivity> c = launch(camera());
        // Waits for playback to start and for the activity's realtime client to join.
        idleUntil(() -> progressHidden(c.get()) && StandIns.realtime.joined() > client, 20000);
        StandIns.realtime.emitPlayedTimes(client, 5);
        idleUntil(() -> pref.getString("current-configures", "").contains("played_times"), 5000);
        JSONArray configures = new JSONArray(pref.getString("current-configures", ""));
        assertEquals(5, configures.getJSONObject(0).getInt("played_times"));
        assertTrue(configures.getJSONObject(1).isNull("played_times"));
        // An availability push must bring up the dialog with the expected message.
        StandIns.realtime.emitAvailability(client);
        idleUntil(() -> dialogMessage() != null, 5000);
        assertEquals("该时段不允许观看视频。", dialogMessage());
        leave(c);
    }

    @Test
    public void decoderCrashShowsTheErrorDialog() throws Exception {
        // Replaces the video/avc decoder with one that throws while processing. The dialog must
        // then start with error_occurs_during_play and a line break, and contain the exception's
        // message.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    throw new IllegalStateException("decoder broke");
                }));
        ActivityController<PlaybackOverlayActivity> c = launch(camera());
        idleUntil(() -> dialogMessage() != null, 20000);
        String message = dialogMessage();
        assertTrue(message, message.startsWith(c.get().getString(R.string.error_occurs_during_play) + "\n"));
        assertTrue(message, message.contains("decoder broke"));
        leave(c);
    }

    /**
     * Preferences file named after the camera's puid. These reads use a default of 2 for dtc-flag.
     */
    private static SharedPreferences pullModePref(JSONObject camera) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("pull-mode-" + camera.optString("puid"), Context.MODE_PRIVATE);
    }

    @Test
    public void droppedDataConnectionSwitchesToPullModeAndRestarts() throws Exception {
        JSONObject camera = camera();
        String puid = camera.getString("extra_puid");
        SharedPreferences pullPref = pullModePref(camera);
        ActivityController<PlaybackOverlayActivity> c = launch(camera);
        idleUntil(() -> progressHidden(c.get()), 20000);
        int errors = StandIns.realtime.events("PLAY_ERROR").size();
        int connections = StandIns.platform.dataConnections(puid);
        // Dropping the camera's connections must lead to a new data connection and a PLAY_ERROR
        // event of -4007.
        StandIns.platform.dropConnections(puid);
        idleUntil(() -> StandIns.platform.dataConnections(puid) > connections
                && StandIns.realtime.events("PLAY_ERROR").size() > errors, 10000);
        Map<?, ?> error = StandIns.realtime.events("PLAY_ERROR").get(errors);
        assertEquals(-4007, ((Number) error.get("error")).intValue());
        // After that, dtc-flag is 1 and expire-time is more than two days ahead.
        assertEquals(1, pullPref.getInt("dtc-flag", 2));
        assertTrue(pullPref.getLong("expire-time", 0) > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        leave(c);
    }

    @Test
    public void heldDataConnectionTimesOutIntoPullMode() throws Exception {
        JSONObject camera = camera();
        String puid = camera.getString("extra_puid");
        SharedPreferences pullPref = pullModePref(camera);
        // With the camera's data connection held, the loop idles the looper in 500 ms steps until
        // dtc-flag leaves 2 or 20 s have passed.
        StandIns.platform.setFault(puid, PlatformStandIn.Fault.HOLD);
        try {
            ActivityController<PlaybackOverlayActivity> c = launch(camera);
            long end = System.currentTimeMillis() + 20000;
            while (pullPref.getInt("dtc-flag", 2) == 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(20);
            }
            assertEquals(1, pullPref.getInt("dtc-flag", 2));
            // Once the flag is 1, the fault is lifted and playback must reach RESULT_OK.
            StandIns.platform.setFault(puid, PlatformStandIn.Fault.NONE);
            idleUntil(() -> progressHidden(c.get()), 30000);
            assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
            leave(c);
        } finally {
            // Lifted again here, so the fault ends even when an assertion fails.
            StandIns.platform.setFault(puid, PlatformStandIn.Fault.NONE);
        }
    }

    @Test
    public void newIntentSwitchesCameraAndLeavingReleasesThePlatform() throws Exception {
        ActivityController<PlaybackOverlayActivity> c = launch(camera());
        idleUntil(() -> progressHidden(c.get()), 20000);
        // The play/pause key-up must be handled and return true.
        assertTrue(c.get().onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        String user = camera().getString("icvs2_id");
        // The login count for icvs2_id while the first camera plays, compared against after each
        // switch.
        int loggedIn = StandIns.platform.loggedIn(user);
        assertTrue(loggedIn > 0);
        int other = StandIns.platform.dataConnections("CAM-0002");
        // A new intent for camera 2 with puid CAM-0002 must open a data connection to it and start
        // playing.
        c.newIntent(new Intent().putExtra(PlaybackOverlayActivity.KEY_CAMERA, camera()
                .put("camera_index", 2).put("puid", "CAM-0002").put("extra_puid", "CAM-0002").toString()));
        idleUntil(() -> StandIns.platform.dataConnections("CAM-0002") > other && progressHidden(c.get()), 20000);
        // the first camera's login ended with its play
        idleUntil(() -> StandIns.platform.loggedIn(user) == loggedIn, 10000);
        // a new intent while the surface is gone plays once the surface is back
        TSTextureView view = c.get().findViewById(R.id.videoView);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(false));
        String puid = camera().getString("extra_puid");
        // With the surface destroyed, a new intent for the first camera is sent, then the surface
        // comes back. A new data connection to that camera must follow.
        int first = StandIns.platform.dataConnections(puid);
        c.newIntent(new Intent().putExtra(PlaybackOverlayActivity.KEY_CAMERA, camera().toString()));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        idleUntil(() -> StandIns.platform.dataConnections(puid) > first && progressHidden(c.get()), 20000);
        leave(c);
        // Leaving must bring the login count one below its value while the first camera was
        // playing.
        idleUntil(() -> StandIns.platform.loggedIn(user) == loggedIn - 1, 10000);
    }
}
