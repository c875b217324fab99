package com.melraro.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.melraro.channel.MC;
import com.melraro.stubs.StandIns;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The VA library's example: plays camera CAM-0001 of the platform stand-in for a few seconds,
 * records it to target/va-example.mp4, takes a snapshot to target/va-example.jpg, and prints the
 * results.
 */
@RunWith(RobolectricTestRunner.class)
public class VAExample {

    @Test
    public void run() throws Exception {
        StandIns.start();
        StandIns.addPassThroughDecoder();
        Context context = RuntimeEnvironment.getApplication();
        MC mc = StandIns.login(context, "example");
        System.out.println("login: " + mc.getConnectStatus());

        TSTextureView view = new TSTextureView(context);
        // Fires the view's own listener, which creates the Surface that getSurface returns from
        // then on.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        StreamParam param = new StreamParam();
        param.setParcelable("result-receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                System.out.println("result " + resultCode + (resultData == null ? "" : " " + resultData));
            }
        });
        VAHelper.VABundle bundle = VAHelper.start(context, view, "CAM-0001", VAHelper.RES_IV, 0, mc, param);
        File target = new File(System.getProperty("project.dir", "."), "target");
        File mp4 = new File(target, "va-example.mp4");
        File jpg = new File(target, "va-example.jpg");
        // Deleting first means the printed length is 0 unless this run wrote the snapshot, since
        // File.length gives 0 for a missing file.
        jpg.delete();
        boolean recording = false;
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            int r = VAHelper.nextStep(bundle);
            // The recording flag limits this to the first pass that sees the state.
            if (!recording && VAHelper.getState(bundle) == VAHelper.STEP_KEY_REND_BEGIN) {
                System.out.println("record: " + VAHelper.startRecord(bundle, mp4.getPath()));
                VAHelper.postSnap(bundle, jpg.getPath());
                recording = true;
            }
            // 4001, which DisplayFilter shows as still connecting, is waited out for 2 ms. Any
            // other nonzero code is printed.
            if (r == 4001) {
                Thread.sleep(2);
            } else if (r != 0) {
                System.out.println("step: " + r);
            }
            // Runs the main-looper tasks the player posted, advancing the clock 2 ms per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        VAHelper.stopRecord(bundle);
        VAHelper.stop(bundle);
        mc.delete();
        System.out.println("mp4: " + mp4 + ", video frames: " + MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4))
                .getVideoTracks().get(0).getMeta().getTotalFrames());
        System.out.println("snapshot: " + jpg + " (" + jpg.length() + " bytes)");
    }
}
