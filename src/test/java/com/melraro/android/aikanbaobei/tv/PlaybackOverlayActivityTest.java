package com.melraro.android.aikanbaobei.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.melraro.stubs.StandIns;
import com.melraro.va.TSTextureView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayActivityTest {
    private static final String PHONE = "13800000000";

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        StandIns.subscription.setPaid(PHONE, true);
    }

    private JSONObject camera() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("project.dir", "."),
                "stubs/camera.json").toPath()), StandardCharsets.UTF_8));
    }

    private ActivityController<PlaybackOverlayActivity> launch(JSONObject camera) {
        Intent intent = new Intent().putExtra(PlaybackOverlayActivity.KEY_CAMERA, camera.toString());
        ActivityController<PlaybackOverlayActivity> controller =
                Robolectric.buildActivity(PlaybackOverlayActivity.class, intent).setup();
        TSTextureView view = controller.get().findViewById(R.id.videoView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        return controller;
    }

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
        int before = StandIns.realtime.events("PLAY_DURATION").size();
        final ActivityController<PlaybackOverlayActivity> controller = launch(camera);
        final PlaybackOverlayActivity activity = controller.get();
        final File snapshot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                camera.getInt("camera_index") + ".jpg");
        snapshot.delete();
        idleUntil(() -> activity.findViewById(android.R.id.progress).getVisibility() == View.GONE, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        idleUntil(snapshot::exists, 10000);
        idleUntil(() -> StandIns.realtime.events("PLAY_DURATION").size() > before, 10000);
        Map<?, ?> duration = StandIns.realtime.events("PLAY_DURATION").get(before);
        assertEquals(camera.getInt("camera_index"), ((Number) duration.get("camera_index")).intValue());
        assertTrue(((Number) duration.get("duration")).longValue() > 0);
        activity.finish();
        controller.pause().stop().destroy();
    }
}
