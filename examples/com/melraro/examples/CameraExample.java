package com.melraro.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.SurfaceView;

import com.melraro.channel.MC;
import com.melraro.stubs.StandIns;
import com.melraro.va.app.camera.PreviewThread;
import com.melraro.va.app.camera.VideoParam;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The publisher's example: under Robolectric's camera, a PreviewThread on camera 0 at 640x480
 * streams frames of a synthetic picture to the platform stand-in and records them to
 * target/camera-example.mp4 for a few seconds, then prints what the stand-in received and the MP4.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Robolectric's Camera.open only finds cameras registered here, so this has to come before
        // startCamera.
        ShadowCamera.addCameraInfo(0, info);
        MC mc = StandIns.login(context, "camera-example");
        List<byte[]> published = StandIns.platform.published("camera-example");
        // Frames already published before this point are left out of the count printed at the end.
        int before = published.size();

        PreviewThread preview = new PreviewThread(context);
        preview.startThread(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                System.out.println("result " + resultCode + (resultData == null ? "" : " " + resultData));
            }
        });
        preview.startCamera(new SurfaceView(context), 0, new VideoParam(640, 480));
        File mp4 = new File(System.getProperty("project.dir", "."), "target/camera-example.mp4");
        Handler cameraThread = new Handler(preview.getLooper());
        long end = System.currentTimeMillis() + 3000;
        boolean started = false;
        for (int n = 0; System.currentTimeMillis() < end; n++) {
            // startCamera only posts messages, so the camera and its callback buffer appear later,
            // on the camera thread. These private fields are read again on each pass until both
            // exist.
            final Camera camera = ReflectionHelpers.getField(preview, "mCamera");
            final byte[] buffer = ReflectionHelpers.getField(preview, "mCameraData");
            if (camera != null && buffer != null) {
                // The started flag makes the frame loop and the recorder start only once, on the
                // first pass that finds a camera.
                if (!started) {
                    preview.beginFrameLoop(mc);
                    preview.setRecorder(mp4.getPath(), null);
                    started = true;
                }
                // the camera's part: a moving test picture in the registered buffer
                for (int i = 0; i < buffer.length; i++) {
                    // The first two thirds of the buffer get (i + n * 8) % 640 / 3, values 0 to
                    // 213, and the pattern shifts by 8 bytes each pass: byte 632 is 210 on pass 0
                    // and 0 on pass 1. The rest is set to 128, which nv21ToBitmap turns into a
                    // zero colour offset.
                    buffer[i] = (byte) (i < buffer.length * 2 / 3 ? (i + n * 8) % 640 / 3 : 128);
                }
                // The callback runs on the preview thread's looper, where a device would deliver
                // it.
                cameraThread.post(() -> shadowOf(camera).invokePreviewCallback(buffer));
            }
            Thread.sleep(50);
        }
        preview.setRecorder(null, null);
        preview.endFrameLoop();
        // stopCamera posts its messages, and stopThread then quits safely and joins. Messages
        // already due are still handled before the thread ends.
        preview.stopCamera();
        preview.stopThread();
        mc.delete();

        int received = published.size() - before;
        System.out.println("frames the stand-in received: " + received);
        if (received > 0) {
            ByteBuffer head = ByteBuffer.wrap(published.get(before)).order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 8, 12 and 14 are where Mp4Recorder reads a frame's key flag, width and height.
            System.out.println("first frame: key " + head.get(8) + ", " + head.getShort(12) + "x" + head.getShort(14));
        }
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTracks().get(0);
        System.out.println("mp4: " + mp4 + ", video frames: " + track.getMeta().getTotalFrames() + ", size "
                + track.getMeta().getVideoCodecMeta().getSize().getWidth() + "x"
                + track.getMeta().getVideoCodecMeta().getSize().getHeight());
    }
}
