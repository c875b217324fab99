/*
 * Runs PreviewThread under Robolectric with two cameras, a back one (id 0, orientation 90) and a
 * front one (id 1, orientation 270), and checks camera opening, software and hardware H.264
 * encoding to the StandIns platform, MP4 recording, picture capture and local-broadcast commands.
 * Each test starts a camera on the thread, then feeds frames by writing into mCameraData and
 * invoking the preview callback on the thread's own looper, waiting until it has run. Results
 * arrive through mRR into mCodes and mData, and published frames are read through little-endian
 * headers. tearDown stops the camera, then the frame loop, then the thread.
 */
package com.melraro.va.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.MC;
import com.melraro.stubs.StandIns;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PreviewThreadTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The receiver has no Handler, so results are added on whichever thread sends them; the lists
     * are synchronized for that.
     */
    private final List<Integer> mCodes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Bundle> mData = Collections.synchronizedList(new ArrayList<Bundle>());
    private PreviewThread mThread;

    private final ResultReceiver mRR = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mData.add(resultData);
            mCodes.add(resultCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // The encoding tests expect the back camera's 640x480 frames turned to 480x640.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        mThread = new PreviewThread(mContext);
        // The thread is started with mRR as its result receiver before each test.
        mThread.startThread(mRR);
    }

    @After
    public void tearDown() {
        // Stops in reverse order of starting: camera, frame loop, then the thread.
        mThread.stopCamera();
        mThread.endFrameLoop();
        mThread.stopThread();
    }

    /**
     * Besides idling the main looper 10 ms, it sleeps 10 ms of real time because the work runs on
     * PreviewThread's own thread; it gives up after 15 s.
     */
    private void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private Camera startCamera(int width, int height) throws Exception {
        mThread.startCamera(new SurfaceView(mContext), 0, new VideoParam(width, height));
        // Feeding is only possible once the camera is open and a callback buffer has been added.
        idleUntil(() -> mThread.mCamera != null && !shadowOf(mThread.mCamera).getAddedCallbackBuffers().isEmpty());
        return mThread.mCamera;
    }

    private MC login() throws Exception {
        MC mc = StandIns.login(mContext, "publisher");
        assertEquals(0, mc.getConnectStatus());
        return mc;
    }

    /**
     * Fills the registered callback buffer with a test picture and hands it to the preview
     * callback on the camera thread, as the camera does.
     */
    private void feed(int frames) throws Exception {
        for (int n = 0; n < frames; n++) {
            final byte[] data = mThread.mCameraData;
            for (int i = 0; i < data.length; i++) {
                // The first two thirds, the luma of a 4:2:0 frame, get a pattern shifted by 8 per
                // frame, the rest 128: frame 1 at i 0 gives (0 + 8) % 640 / 3 = 2.
                data[i] = (byte) (i < data.length * 2 / 3 ? (i + n * 8) % 640 / 3 : 128);
            }
            deliver();
        }
    }

    private void deliver() throws Exception {
        final Camera camera = mThread.mCamera;
        final byte[] data = mThread.mCameraData;
        // The countdown is posted after the callback on the same looper, so when it fires the
        // frame has been handled; the 10 s wait catches a stuck thread.
        CountDownLatch done = new CountDownLatch(1);
        Handler handler = new Handler(mThread.getLooper());
        handler.post(() -> shadowOf(camera).invokePreviewCallback(data));
        handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static ByteBuffer header(byte[] frame) {
        // Header fields are read at fixed offsets in little-endian order.
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void opensAtTheClosestSizeAndHighestFrameRate() throws Exception {
        Camera camera = startCamera(800, 600);
        Camera.Parameters p = camera.getParameters();
        // Asking for 800x600 ends at 640x480.
        assertEquals(640, p.getPreviewSize().width);
        assertEquals(480, p.getPreviewSize().height);
        int[] fps = new int[2];
        p.getPreviewFpsRange(fps);
        // The range read back is 10000 to 30000.
        assertEquals(30000, fps[1]);
        assertEquals(10000, fps[0]);
        assertTrue(shadowOf(camera).isPreviewing());
        int i = mCodes.indexOf(PreviewThread.RESULT_PREVIEW_SIZE_INVALID);
        // The RESULT_PREVIEW_SIZE_INVALID report carries the size actually used.
        assertEquals(640, mData.get(i).getInt(PreviewThread.EXTRA_WIDTH));
        assertEquals(480, mData.get(i).getInt(PreviewThread.EXTRA_HEIGHT));
    }

    @Test
    public void encodesAndStreamsFramesInSoftware() throws Exception {
        MC mc = login();
        List<byte[]> published = StandIns.platform.published("publisher");
        int before = published.size();
        startCamera(640, 480);
        mThread.beginFrameLoop(mc);
        // Frames are fed only after result 277 arrives.
        idleUntil(() -> mCodes.contains(277));
        feed(6);
        idleUntil(() -> published.size() >= before + 6);
        ByteBuffer first = header(published.get(before));
        // Offset 8 is 1 on the first frame and 0 on the next.
        assertEquals(1, first.get(8));
        // turned by 90 degrees for the back camera
        assertEquals(480, first.getShort(12));
        assertEquals(640, first.getShort(14));
        assertEquals(4, first.get(28));
        // Byte 44 of the first frame is 0x67, an H.264 sequence parameter set NAL header.
        assertEquals(0x67, first.get(44));
        assertEquals(0, header(published.get(before + 1)).get(8));
        // Ending the frame loop must show up on the platform as the end of video.
        mThread.endFrameLoop();
        idleUntil(() -> StandIns.platform.videoEnded("publisher"));

        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_VIDEO_STOPED"));
        mThread.beginFrameLoop(mc);
        feed(2);
        // Deleting the MC mid-stream: the next frames must lead to result 278, an
        // ACTION_VIDEO_STOPED broadcast and streaming stopped.
        mc.delete();
        feed(2);
        idleUntil(() -> mCodes.contains(278) && broadcasts.contains("ACTION_VIDEO_STOPED"));
        assertTrue(!mThread.isStreaming());
    }

    @Test
    public void encodesWithTheHardwareCodecWhenAsked() throws Exception {
        // commit writes the preference synchronously, before the camera starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.key_use_hw_encode), true).commit();
        MediaFormat format = MediaFormat.createVideoFormat(PreviewThread.MIME_TYPE_VIDEO_AVC, 1920, 1080);
        // Registers an AVC encoder that takes YUV420SemiPlanar input up to 1920x1080.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        AtomicInteger encoded = new AtomicInteger();
        // Its process counts buffers and copies them through, so a published frame is the 40-byte
        // header plus one raw 640x480 4:2:0 frame: 40 + 460800 bytes.
        ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    encoded.incrementAndGet();
                    out.put(in);
                }));
        MC mc = StandIns.login(mContext, "hw-publisher");
        List<byte[]> published = StandIns.platform.published("hw-publisher");
        int before = published.size();
        startCamera(640, 480);
        // The hardware codec exists as soon as the camera has started.
        assertTrue(mThread.getMediaCodec() != null);
        mThread.beginFrameLoop(mc);
        feed(4);
        idleUntil(() -> published.size() >= before + 3);
        ByteBuffer first = header(published.get(before));
        assertEquals(480, first.getShort(12));
        assertEquals(640, first.getShort(14));
        assertEquals(40 + 640 * 480 * 3 / 2, published.get(before).length);

        // before API 19 a quality change replaces the codec, and a frame that waited for the old
        // codec's lock meanwhile is dropped instead of queued into the released codec
        MediaCodec old = mThread.getMediaCodec();
        int sdk = Build.VERSION.SDK_INT;
        CountDownLatch waited = new CountDownLatch(1);
        int queued;
        // SDK_INT is set to 18 by reflection and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            // Holding the old codec's monitor makes the posted callback wait inside onPreviewFrame
            // while resetEncoder runs.
            synchronized (old) {
                new Handler(mThread.getLooper()).post(() -> {
                    shadowOf(mThread.mCamera).invokePreviewCallback(mThread.mCameraData);
                    waited.countDown();
                });
                // blocked on the codec's lock, the only one that onPreviewFrame itself takes
                idleUntil(() -> mThread.getState() == Thread.State.BLOCKED
                        && mThread.getStackTrace()[0].getMethodName().equals("onPreviewFrame"));
                mThread.resetEncoder(300000, 12);
                // The count is read before the lock is released; an unchanged count afterwards
                // shows the waiting frame never reached the old codec.
                queued = encoded.get();
            }
            assertTrue(waited.await(10, TimeUnit.SECONDS));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(queued, encoded.get());
        // The new codec takes over, and frames fed afterwards are published again.
        assertTrue(mThread.getMediaCodec() != old);
        int replaced = published.size();
        feed(2);
        idleUntil(() -> published.size() > replaced);
        mThread.endFrameLoop();
        idleUntil(() -> StandIns.platform.videoEnded("hw-publisher"));
        mc.delete();
    }

    @Test
    public void recordsTheCameraToMp4() throws Exception {
        startCamera(640, 480);
        File mp4 = new File(mContext.getCacheDir(), "camera.mp4");
        mThread.setRecorder(mp4.getPath(), mRR);
        // setRecorder alone starts streaming; no frame loop is begun.
        idleUntil(mThread::isStreaming);
        feed(8);
        // a second path while recording finishes the first file
        File next = new File(mContext.getCacheDir(), "camera2.mp4");
        // Switching path finishes camera.mp4, which must then hold its moov box.
        mThread.setRecorder(next.getPath(), mRR);
        feed(4);
        // A null path ends recording and stops streaming.
        mThread.setRecorder(null, null);
        assertTrue(!mThread.isStreaming());
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.ISO_8859_1).contains("moov"));
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTracks().get(0);
        // Of 8 frames fed, at least 7 must be in the first file.
        assertTrue(track.getMeta().getTotalFrames() >= 7);
        // Width 480 shows recorded frames are turned like the streamed ones.
        assertEquals(480, track.getMeta().getVideoCodecMeta().getSize().getWidth());
        track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(next)).getVideoTracks().get(0);
        assertTrue(track.getMeta().getTotalFrames() >= 3);
    }

    @Test
    public void recorderErrorIsReportedOnceAndClosesIt() throws Exception {
        startCamera(640, 480);
        mThread.setRecorder(new File(mContext.getCacheDir(), "no/such/dir.mp4").getPath(), mRR);
        feed(4);
        idleUntil(() -> mCodes.contains(PreviewThread.RESULT_RECORD_ERROR));
        feed(2);
        // Two more frames after the error must not report it a second time.
        assertEquals(1, Collections.frequency(mCodes, PreviewThread.RESULT_RECORD_ERROR));
    }

    @Test
    public void takesPicturesAndOneShots() throws Exception {
        startCamera(640, 480);
        final List<byte[]> jpegs = Collections.synchronizedList(new ArrayList<byte[]>());
        // The JPEG callback must run once the picture is taken.
        mThread.takePicture((data, camera) -> jpegs.add(data));
        idleUntil(() -> !jpegs.isEmpty());
        final List<Bitmap> shots = Collections.synchronizedList(new ArrayList<Bitmap>());
        mThread.takeOneShot(shots::add);
        // red, green, blue and yellow quadrants, laid out as YV12: the default encoder's preview
        int[][] rgb = {{220, 40, 40}, {40, 200, 60}, {40, 60, 220}, {230, 220, 50}};
        byte[] data = mThread.mCameraData;
        int ySize = 640 * 480;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int[] c = rgb[(y < 240 ? 0 : 2) + (x < 320 ? 0 : 1)];
                // Luma uses the 0.299/0.587/0.114 weights: the red quadrant gives (65780 + 23480 +
                // 4560) / 1000 = 93.
                data[y * 640 + x] = (byte) ((299 * c[0] + 587 * c[1] + 114 * c[2]) / 1000);
                if (y % 2 == 0 && x % 2 == 0) {
                    // One chroma sample per even x and y; V follows the luma plane at 320 per row
                    // and U follows V, the YV12 order.
                    int i = ySize + y / 2 * 320 + x / 2;
                    data[i] = (byte) (128 + (500 * c[0] - 419 * c[1] - 81 * c[2]) / 1000);
                    data[i + ySize / 4] = (byte) (128 + (-169 * c[0] - 331 * c[1] + 500 * c[2]) / 1000);
                }
            }
        }
        // deliver hands over this picture without overwriting it; feed(1) then writes and delivers
        // another, yet only one shot must arrive.
        deliver();
        feed(1);
        idleUntil(() -> !shots.isEmpty());
        assertEquals(1, shots.size());
        Bitmap shot = shots.get(0);
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        for (int q = 0; q < 4; q++) {
            // Samples each quadrant's centre, e.g. q 3 at (480, 360), and allows each channel to
            // be off by at most 11.
            int pixel = shot.getPixel(q % 2 * 320 + 160, q / 2 * 240 + 120);
            int[] c = rgb[q];
            assertTrue("quadrant " + q + ": " + Integer.toHexString(pixel), Math.abs(Color.red(pixel) - c[0]) < 12
                    && Math.abs(Color.green(pixel) - c[1]) < 12 && Math.abs(Color.blue(pixel) - c[2]) < 12);
        }
    }

    @Test
    public void broadcastCommands() throws Exception {
        MC mc = login();
        List<byte[]> published = StandIns.platform.published("publisher");
        startCamera(640, 480);
        mThread.beginFrameLoop(mc);
        feed(3);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(new Intent("ACTION_REQUEST_KEYFRAME"));
        // The key-frame request sets mKeyFrmCount to 1, and the next published frame has 1 at
        // offset 8 like the first one.
        idleUntil(() -> mThread.mKeyFrmCount == 1);
        int before = published.size();
        feed(1);
        idleUntil(() -> published.size() > before);
        assertEquals(1, header(published.get(before)).get(8));

        lbm.sendBroadcast(new Intent("ACTION_VIDEO_QUALITY_CHANGED").putExtra("EXTRA_BITRATE", 300000)
                .putExtra("EXTRA_FRAMERATE", 12));
        // The quality broadcast's bitrate and frame rate land in mBitRate and mFrameRate.
        idleUntil(() -> mThread.mBitRate == 300000 && mThread.mFrameRate == 12);

        lbm.sendBroadcast(new Intent("action-F-plugin-insert-state-changed").putExtra("extra-F-plugin-inserted", true));
        // Switches to camera 1; the wait also needs its callback buffer and streaming before
        // frames are fed.
        idleUntil(() -> mThread.mCameraId == 1 && mThread.mCamera != null
                && !shadowOf(mThread.mCamera).getAddedCallbackBuffers().isEmpty() && mThread.isStreaming());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the stream goes on with the new camera's frames
        int switched = published.size();
        feed(2);
        idleUntil(() -> published.size() > switched);
        assertEquals(1, header(published.get(switched)).get(8));

        // The camera is kept before logout so its release can be checked after the thread ends.
        Camera camera = mThread.mCamera;
        lbm.sendBroadcast(new Intent("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT"));
        idleUntil(() -> !mThread.isAlive());
        assertTrue(shadowOf(camera).isReleased());
        mc.delete();
    }
}
