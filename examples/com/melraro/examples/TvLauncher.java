/*
 * Runs the TV playback activity against the stubbed platform and reports what a viewer would see.
 * It reads a camera description from a JSON file (-Dcamera, default stubs/camera.json) and starts
 * PlaybackOverlayActivity with it. It then stands in for the compositor by announcing a 1280x720
 * SurfaceTexture. For -Dseconds (default 8) it advances the paused main looper while real threads
 * keep running. Afterwards it prints the latest dialog, toast, progress bar state, result code and
 * snapshot file, draws the window into target/tv-screenshot.png, and tears the activity down.
 */
package com.melraro.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.melraro.android.aikanbaobei.tv.PlaybackOverlayActivity;
import com.melraro.android.aikanbaobei.tv.R;
import com.melraro.stubs.StandIns;
import com.melraro.va.TSTextureView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The TV launcher: starts the stand-ins of stubs/, launches PlaybackOverlayActivity with the
 * camera JSON file named by -Dcamera, runs it for -Dseconds, then prints what the screen shows and
 * writes target/tv-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvLauncher {

    @Test
    public void run() throws Exception {
        StandIns.start();
        StandIns.addPassThroughDecoder();
        String camera = new String(Files.readAllBytes(new File(System.getProperty("camera", "stubs/camera.json")).toPath()),
                StandardCharsets.UTF_8);
        int seconds = Integer.parseInt(System.getProperty("seconds", "8"));
        Intent intent = new Intent().putExtra(PlaybackOverlayActivity.KEY_CAMERA, camera);
        ActivityController<PlaybackOverlayActivity> controller =
                Robolectric.buildActivity(PlaybackOverlayActivity.class, intent).setup();
        PlaybackOverlayActivity activity = controller.get();
        // the compositor's part on a device: the view's SurfaceTexture becomes available
        TSTextureView view = activity.findViewById(R.id.videoView);
        // TSTextureView's own listener creates the Surface here and forwards the call to the
        // listeners the activity registered.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The main looper only moves when idled. Each pass runs the tasks that are due within
            // 20 ms of clock, then sleeps 20 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("progress bar shows: "
                + (activity.findViewById(android.R.id.progress).getVisibility() == View.VISIBLE));
        System.out.println("result: " + shadowOf(activity).getResultCode());
        File snapshot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                new JSONObject(camera).optInt("camera_index") + ".jpg");
        System.out.println("snapshot: " + (snapshot.exists() ? snapshot + " (" + snapshot.length() + " bytes)" : "none"));

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never laid
        // out still gets a 1x1 bitmap.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File(System.getProperty("project.dir", "."), "target/tv-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);

        activity.finish();
        // The destroy call goes to the activity's listeners after finish, but before the lifecycle
        // calls that follow.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(false));
        controller.pause().stop().destroy();
    }
}
