/*
 * Drives VAHelper bundles under Robolectric against the StandIns platform. It checks live video
 * through hardware and software decoding, audio playback and focus, GPS reports, stored-file
 * playback, talk and call uplink, shared MP4 recording, JPEG snapshots, view scaling, and the
 * step-by-step connection with its timeout. Each test starts bundles, pumps them with nextStep
 * through stepUntil while idling the main looper, and reads what the ResultReceiver from param
 * collected into mCodes and mData. setUp logs in the MC before any bundle exists, and tearDown
 * stops every bundle listed in mBundles before deleting that MC, so each bundle must be added
 * there.
 */
package com.melraro.va;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_HEVC;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_to_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avformat.av_find_best_stream;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Surface;
import android.view.View;

import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.stubs.StandIns;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VAHelperTest {
    /**
     * Holds the MP4 output files and the snapshot; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The receiver is built with a null Handler, so onReceiveResult runs on whichever thread sends
     * the result, hence the synchronized lists; data is appended before its code, so once a code
     * is visible its Bundle is already in mData.
     */
    private final List<Integer> mCodes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Bundle> mData = Collections.synchronizedList(new ArrayList<Bundle>());
    /**
     * Only touched on the test thread, so a plain list is enough; every bundle in it is stopped in
     * tearDown.
     */
    private final List<VAHelper.VABundle> mBundles = new ArrayList<>();
    private MC mMC;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.addPassThroughDecoder();
        mMC = StandIns.login(mContext, "test");
        // A failed login stops the test here rather than later inside some bundle's steps.
        assertEquals(0, mMC.getConnectStatus());
    }

    @After
    public void tearDown() throws Exception {
        // Bundles are stopped while the MC they were started with still exists; it is deleted only
        // afterwards.
        for (VAHelper.VABundle b : mBundles) {
            VAHelper.stop(b);
        }
        mMC.delete();
    }

    /**
     * Each call makes a fresh StreamParam whose result-receiver routes every result code and
     * Bundle into the shared lists, so several bundles in one test report into the same mCodes and
     * mData.
     */
    private StreamParam param() {
        StreamParam p = new StreamParam();
        p.setParcelable("result-receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mData.add(resultData);
                mCodes.add(resultCode);
            }
        });
        return p;
    }

    private TSTextureView view() {
        TSTextureView view = new TSTextureView(mContext);
        // Fires the listener as if a 320x240 surface had come up, so the bundle gets a ready
        // surface; the noSurface case below builds its view without this call.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        return view;
    }

    private VAHelper.VABundle start(Object surface, String puid, String res, StreamParam param) {
        // Passes 0 for the numeric argument of every live start; the bundle is recorded first so
        // tearDown stops it even when an assertion fails later.
        VAHelper.VABundle b = VAHelper.start(mContext, surface, puid, res, 0, mMC, param);
        mBundles.add(b);
        return b;
    }

    /**
     * Steps the bundles until the condition holds; returns the last non-zero step result.
     */
    private int stepUntil(Callable<Boolean> condition, VAHelper.VABundle... bundles) throws Exception {
        // The 15 s wall-clock limit is checked before each round, so a condition that never holds
        // fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        int last = 0;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (VAHelper.VABundle b : bundles) {
                int r = VAHelper.nextStep(b);
                // 4001 only causes a 2 ms sleep and 0 is skipped, so the result is the last other
                // code: steps returning 4001, 0, 4003, 4001 give 4003.
                if (r == 4001) {
                    Thread.sleep(2);
                } else if (r != 0) {
                    last = r;
                }
            }
            // Advances the paused main looper by 2 ms each round so work posted to the main thread
            // runs between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        return last;
    }

    @Test(timeout = 60000)
    public void liveVideoThroughTheHardwareAndSoftwareDecoders() throws Exception {
        // Collects every format the MediaCodec decoder is configured with, in order.
        final List<MediaFormat> configured = Collections.synchronizedList(new ArrayList<MediaFormat>());
        // Registers a video/avc decoder with 1 MiB (1 << 20 bytes) input and output buffers whose
        // process copies input to output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        VAHelper.VABundle hw = start(view(), "CAM-0001", VAHelper.RES_IV, param());
        stepUntil(() -> mCodes.contains(VAHelper.ERROR_VIDEO_DISPLAYED), hw);
        // A non-null codec shows the CAM-0001 stream went through the registered MediaCodec.
        assertNotNull(VAHelper.getMediaCodec(hw));
        // the stream is joined between key frames; the codec is set up from the first key frame
        assertTrue(configured.get(0).containsKey("csd-0"));
        assertTrue(configured.get(0).containsKey("csd-1"));

        mCodes.clear();
        StreamParam p = param();
        p.setBoolean("forbid-hw-on-video", true);
        VAHelper.VABundle sw = start(view(), "CAM-0002", VAHelper.RES_IV, p);
        stepUntil(() -> mCodes.contains(VAHelper.ERROR_VIDEO_DISPLAYED), sw);
        assertNull(VAHelper.getMediaCodec(sw));
        // 176x144 is the size expected for CAM-0002 pictures from the software path.
        assertShowsTheTestPicture(sw, 176, 144);
        // a view whose surface isn't there yet: the software decoder can't be made, and the read
        // ends with the error instead of waiting for it
        mCodes.clear();
        // Reuses p, so this bundle also forbids hardware decoding.
        VAHelper.VABundle noSurface = start(new TSTextureView(mContext), "CAM-0002", VAHelper.RES_IV, p);
        // stepUntil hands back the last non-zero step result, so this also checks that the step
        // itself ended with the same code that was reported.
        assertEquals(VAHelper.ERROR_PLAY_VIDEO_UNKNOWN_ERROR,
                stepUntil(() -> mCodes.contains(VAHelper.ERROR_PLAY_VIDEO_UNKNOWN_ERROR), noSurface));

        mCodes.clear();
        // Without forbid-hw-on-video and with only a video/avc MediaCodec registered, CAM-0265
        // still ends with no MediaCodec and pictures of 320x240.
        VAHelper.VABundle h265 = start(view(), "CAM-0265", VAHelper.RES_IV, param());
        stepUntil(() -> mCodes.contains(VAHelper.ERROR_VIDEO_DISPLAYED), h265);
        assertNull(VAHelper.getMediaCodec(h265));
        assertShowsTheTestPicture(h265, 320, 240);
    }

    /**
     * The software decoder's last picture has the device's size, and nearly all its pixels are
     * the stand-in's test picture: a reddish gradient along x + y, or its bright bar.
     */
    private void assertShowsTheTestPicture(VAHelper.VABundle b, int width, int height) throws Exception {
        // Private fields are read by reflection; mSize stays at width 0 until a picture is
        // decoded, so it is polled by stepping.
        Object decoder = ReflectionHelpers.getField(b, "mDecoder");
        int[] size = ReflectionHelpers.getField(decoder, "mSize");
        stepUntil(() -> size[0] != 0, b);
        assertEquals(width, size[0]);
        assertEquals(height, size[1]);
        // The buffer is taken as RGB565, two little-endian bytes per pixel, rows packed with no
        // padding.
        byte[] rgb = ReflectionHelpers.getField(decoder, "mImageBufferReuse");
        int like = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 2 * (y * width + x);
                int pixel = (rgb[i] & 0xff) | (rgb[i + 1] & 0xff) << 8;
                // Widens the 5-6-5 fields to 8 bits: pixel 0xF800 gives r 248, g 0, blue 0.
                int r = (pixel >> 11) << 3;
                int g = ((pixel >> 5) & 0x3f) << 2;
                int blue = (pixel & 0x1f) << 3;
                // Expected green is 2 + 200 * (x + y) / (width + height): at x 88, y 72 in 176x144
                // it is 2 + 32000 / 320 = 102.
                int gradient = 16 + (x + y) * 200 / (width + height) - 14;
                // A pixel matches when red exceeds blue and green is within 23 of the gradient or
                // of 221.
                if (r > blue && (Math.abs(g - gradient) < 24 || Math.abs(g - 221) < 24)) {
                    like++;
                }
            }
        }
        // More than 90% must match: at 176x144 that is over 25344 * 9 / 10 = 22809 pixels.
        assertTrue(like + " of " + width * height, like > width * height * 9 / 10);
    }

    @Test
    public void audioPlaysAndReportsEnergyAndFocus() throws Exception {
        VAHelper.VABundle b = start(null, "CAM-0001", VAHelper.RES_IA, param());
        // Both energy codes and a 0 result must be reported, in any order.
        stepUntil(() -> mCodes.contains(VAHelper.ERROR_AUDIO_ENERGY_ZERO)
                && mCodes.contains(VAHelper.ERROR_AUDIO_ENERGY_NOT_ZERO) && mCodes.contains(0), b);
        // the track the audio consumer plays on
        AudioTrack track = ReflectionHelpers.getField(b, "mRender2");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // enableAudio with 0 pauses the track and with 2 resumes it; both are checked only through
        // the play state.
        VAHelper.enableAudio(b, 0);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        VAHelper.enableAudio(b, 2);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request's listener is called directly with a loss then a gain; no
        // stepping follows, so both codes must already be reported when these calls return.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest();
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mCodes.contains(VAHelper.ERROR_LOST_AUDIO_FOCUS));
        assertTrue(mCodes.contains(VAHelper.ERROR_GAIN_AUDIO_FOCUS));
    }

    @Test
    public void gpsFramesAreReportedWithTheirValues() throws Exception {
        VAHelper.VABundle b = start(null, "CAM-0001", VAHelper.RES_GPS, param());
        // A null first Bundle would never satisfy this and ends in the timeout; the first entry is
        // the one read as GPS.
        stepUntil(() -> !mData.isEmpty() && mData.get(0) != null, b);
        MCHelper.GPSDataInfo gps = mData.get(0).getParcelable(VAHelper.KEY_GPS_DATA_INFO);
        // Doubles are compared within 1e-6, floats within 0.01.
        assertEquals(31.2304, gps.mLat, 1e-6);
        assertEquals(121.4737, gps.mLng, 1e-6);
        assertEquals(90f, gps.mBearing, 0.01);
        assertEquals(12.5f, gps.mSpeed, 0.01);
        assertEquals('A', gps.mState);
    }

    /**
     * The setting file.<id> is split on commas and its third and fourth fields give the begin and
     * end UTC seconds, e.g. a value x,y,100,160 gives 100 to 160.
     */
    private StoredFileInfo file(String id, boolean cloud) {
        StoredFileInfo sfi = new StoredFileInfo();
        sfi.mID = id;
        sfi.mSrcPuid = "CAM-0001";
        sfi.mInCloud = cloud;
        String[] f = StandIns.settings.get("file." + id).split(",");
        sfi.mBeginUTCSecond = Long.parseLong(f[2]);
        sfi.mEndUTCSecond = Long.parseLong(f[3]);
        return sfi;
    }

    @Test(timeout = 60000)
    public void storedFilesPlayToTheirEnd() throws Exception {
        // F-LOCAL plays twice, the second time with hardware decoding forbidden.
        StoredFileInfo[] files = {file("F-LOCAL", false), file("F-CLOUD", true), file("F-LOCAL", false)};
        for (int i = 0; i < files.length; i++) {
            StoredFileInfo sfi = files[i];
            final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());
            StreamParam p = param();
            // the last one is decoded in software
            p.setBoolean("forbid-hw-on-video", i == 2);
            VAHelper.VABundle b = VAHelper.start(mContext, view(), sfi, mMC, p);
            mBundles.add(b);
            // Keeps start, position and length of every report; finished is ignored.
            VAHelper.setOnProgressChangedListener(b, (start, position, length, finished) ->
                    progress.add(new long[]{start, position, length}));
            // Playback commands are sent only once the bundle reaches STEP_KEY_REND_BEGIN.
            stepUntil(() -> VAHelper.getState(b) == VAHelper.STEP_KEY_REND_BEGIN, b);
            assertEquals(0, VAHelper.playCMD(b, "Speed:2"));
            assertEquals(0, VAHelper.playCMD(b, "Pause"));
            VAHelper.pause(b);
            // While paused by VAHelper.pause, a step must return 0.
            assertEquals(0, VAHelper.nextStep(b));
            VAHelper.resume(b);
            assertEquals(0, VAHelper.playCMD(b, "Resume"));
            int r;
            long end = System.currentTimeMillis() + 15000;
            // Unlike stepUntil, this loop never sleeps and stops on the first 4003; after 15 s the
            // assertion below fails with the last result.
            do {
                r = VAHelper.nextStep(b);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            } while (r != 4003 && System.currentTimeMillis() < end);
            assertEquals(4003, r);
            // The last report must give the file's begin as start, a position past it and the span
            // as length: begin 100 and end 160 expect length 60.
            long[] last = progress.get(progress.size() - 1);
            assertEquals(sfi.mBeginUTCSecond, last[0]);
            assertTrue(last[1] > sfi.mBeginUTCSecond);
            assertEquals(sfi.mEndUTCSecond - sfi.mBeginUTCSecond, last[2]);
        }
    }

    @Test
    public void talkAndCallSendMicrophoneAudio() throws Exception {
        // Sizes are taken as baselines so only frames sent during this test are counted.
        List<byte[]> received = StandIns.platform.received("CAM-0002");
        int before = received.size();
        StreamParam p = param();
        // audio-enable is 3 for the talk and 1 for the call below.
        p.setInteger("audio-enable", 3);
        VAHelper.VABundle talk = VAHelper.startTalk(mContext, "CAM-0002", "OA", 0, mMC, p);
        mBundles.add(talk);
        stepUntil(() -> received.size() > before + 3, talk);
        int posted = received.size();
        VAHelper.postEmptyPackage(talk);
        // A zero-length frame must appear after those already seen; the list's lock is held while
        // a sublist view of it is streamed.
        stepUntil(() -> {
            synchronized (received) {
                return received.subList(posted, received.size()).stream().anyMatch(f -> f.length == 0);
            }
        }, talk);
        // The first frame of this test: its payload after a 12-byte header must decode to 480
        // samples.
        byte[] frame = received.get(before);
        short[] pcm = new short[4000];
        // len carries the buffer capacity of 4000 in and the decoded sample count out.
        int[] len = {pcm.length};
        assertEquals(0, new com.melraro.va.libs.TSAudioDecoder().decode(frame, 12, frame.length - 12, pcm, 0, len));
        assertEquals(480, len[0]);

        StreamParam callParam = param();
        callParam.setInteger("audio-enable", 1);
        // Reuses CAM-0002 and the same OA argument; only more than three further frames are
        // checked.
        VAHelper.VABundle call = VAHelper.startCall(mContext, "CAM-0002", "OA", 0, mMC, callParam);
        mBundles.add(call);
        int sent = received.size();
        stepUntil(() -> received.size() > sent + 3, call);
    }

    @Test
    public void recordingIsSharedByBundlesOnOneCamera() throws Exception {
        VAHelper.VABundle first = start(view(), "CAM-0001", VAHelper.RES_IV, param());
        stepUntil(() -> VAHelper.getState(first) == VAHelper.STEP_KEY_REND_BEGIN, first);
        File mp4 = tmp.newFile("live.mp4");
        // startRecord returns 0 when the file is opened.
        assertEquals(0, VAHelper.startRecord(first, mp4.getPath()));
        VAHelper.VABundle second = start(view(), "CAM-0001", VAHelper.RES_IV, param());
        long end = System.currentTimeMillis() + 2000;
        // Both bundles on CAM-0001 are stepped for 2 s of wall time while the first one records.
        stepUntil(() -> System.currentTimeMillis() > end, first, second);
        // the second bundle leaves; the owner's recording goes on
        VAHelper.stopRecord(second);
        // Growth over the next second shows the second bundle's stopRecord left the owner's file
        // open.
        long size = mp4.length();
        long more = System.currentTimeMillis() + 1000;
        stepUntil(() -> System.currentTimeMillis() > more, first, second);
        assertTrue(mp4.length() > size);
        // the owner closes it for both
        VAHelper.stopRecord(first);
        // Another 500 ms of stepping must not change the length once the owner has stopped.
        long closed = mp4.length();
        long after = System.currentTimeMillis() + 500;
        stepUntil(() -> System.currentTimeMillis() > after, first, second);
        assertEquals(closed, mp4.length());
        // The file must parse as MP4 with more than 10 video frames and exactly one audio track.
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        assertTrue(demuxer.getVideoTracks().get(0).getMeta().getTotalFrames() > 10);
        assertEquals(1, demuxer.getAudioTracks().size());
        // both bundles pumped every frame; each is written once, in time order
        DemuxerTrack video = demuxer.getVideoTracks().get(0);
        long last = -1;
        for (Packet packet = video.nextFrame(); packet != null; packet = video.nextFrame()) {
            // Strictly rising pts rule out a frame being written twice.
            assertTrue(packet.getPts() + " after " + last, packet.getPts() > last);
            last = packet.getPts();
        }
        double videoSeconds = video.getMeta().getTotalDuration();
        double audioSeconds = demuxer.getAudioTracks().get(0).getMeta().getTotalDuration();
        // Audio may run at most 0.5 s longer than video.
        assertTrue(audioSeconds + " s of audio, " + videoSeconds + " s of video", audioSeconds < videoSeconds + 0.5);
        // A path under a missing directory makes startRecord return -1.
        assertEquals(-1, VAHelper.startRecord(first, new File(tmp.getRoot(), "no/such/dir.mp4").getPath()));

        // an H.265 camera's recording holds an HEVC track whose pictures all decode
        VAHelper.VABundle h265 = start(view(), "CAM-0265", VAHelper.RES_IV, param());
        stepUntil(() -> VAHelper.getState(h265) == VAHelper.STEP_KEY_REND_BEGIN, h265);
        File hevc = tmp.newFile("h265.mp4");
        assertEquals(0, VAHelper.startRecord(h265, hevc.getPath()));
        long stop = System.currentTimeMillis() + 2000;
        stepUntil(() -> System.currentTimeMillis() > stop, h265);
        VAHelper.stopRecord(h265);
        AVFormatContext format = new AVFormatContext(null);
        // A fresh context is opened on the file; 0 means it opened.
        assertEquals(0, avformat_open_input(format, hevc.getPath(), null, null));
        // Fills the stream parameters such as width and height before they are read.
        avformat_find_stream_info(format, (PointerPointer) null);
        // -1 and -1 ask for any video stream with no related stream; the result indexes streams.
        int stream = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
        AVCodecParameters codecpar = format.streams(stream).codecpar();
        assertEquals(AV_CODEC_ID_HEVC, codecpar.codec_id());
        assertEquals(320, codecpar.width());
        assertEquals(240, codecpar.height());
        // The decoder context takes the stream's parameters, extradata included, so the parameter
        // sets come from the file.
        AVCodecContext context = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_HEVC));
        avcodec_parameters_to_context(context, codecpar);
        assertEquals(0, avcodec_open2(context, (AVCodec) null, (AVDictionary) null));
        AVPacket packet = av_packet_alloc();
        AVFrame picture = av_frame_alloc();
        int packets = 0;
        int pictures = 0;
        // Each video packet is sent and every ready picture is drained at once; other packets are
        // only unreferenced.
        while (av_read_frame(format, packet) >= 0) {
            if (packet.stream_index() == stream) {
                packets++;
                avcodec_send_packet(context, packet);
            }
            av_packet_unref(packet);
            while (avcodec_receive_frame(context, picture) == 0) {
                pictures++;
            }
        }
        // Sending null starts draining so pictures still held by the decoder come out; without it
        // pictures could fall short of packets.
        avcodec_send_packet(context, null);
        while (avcodec_receive_frame(context, picture) == 0) {
            pictures++;
        }
        avformat_close_input(format);
        assertTrue(packets > 10);
        // Each packet must yield exactly one picture.
        assertEquals(packets, pictures);
    }

    @Test
    public void snapshotIsSavedAsJpeg() throws Exception {
        VAHelper.VABundle b = start(view(), "CAM-0001", VAHelper.RES_IV, param());
        // The snapshot is posted only after rendering has begun.
        stepUntil(() -> VAHelper.getState(b) == VAHelper.STEP_KEY_REND_BEGIN, b);
        File jpg = new File(tmp.getRoot(), "snap.jpg");
        VAHelper.postSnap(b, jpg.getPath());
        stepUntil(() -> mCodes.contains(VAHelper.ERRRO_TAKE_PICTURE_DONE), b);
        // The Bundle at the code's index in mData carries the saved path.
        Bundle done = mData.get(mCodes.indexOf(VAHelper.ERRRO_TAKE_PICTURE_DONE));
        assertEquals(jpg.getPath(), done.getString(VAHelper.EXTRA_PICTURE_PATH));
        byte[] head = java.nio.file.Files.readAllBytes(jpg.toPath());
        // JPEG files start with the SOI marker FF D8.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    @Test
    public void scaleModeSizesTheView() throws Exception {
        TSTextureView view = view();
        VAHelper.VABundle b = start(view, "CAM-0001", VAHelper.RES_IV, param());
        stepUntil(() -> VAHelper.getState(b) == VAHelper.STEP_KEY_REND_BEGIN, b);
        int spec = View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // With exact 640x640 specs the default mode measures width 853, i.e. 640 * 4 / 3
        // truncated, as for a 4:3 picture.
        assertEquals(853, view.getMeasuredWidth());
        VAHelper.postNewScallMode(b, VAHelper.SCALE_MODE_FIX_WIDTH);
        // The mode takes effect at once, without stepping.
        assertEquals(VAHelper.SCALE_MODE_FIX_WIDTH, view.getScaleMode());
        view.measure(spec, spec);
        // With FIX_WIDTH the 640 width gives height 640 * 3 / 4 = 480.
        assertEquals(480, view.getMeasuredHeight());
        VAHelper.postNewScallMode(b, VAHelper.SCALE_MODE_FILL_WINDOW);
        view.measure(spec, spec);
        // FILL_WINDOW takes the exact 640x640 as given.
        assertEquals(640, view.getMeasuredWidth());
        assertEquals(640, view.getMeasuredHeight());
    }

    @Test
    public void stepsInOrderAndTimesOutWhileTheDataChannelIsHeld() throws Exception {
        StandIns.platform.setFault("CAM-0002", com.melraro.stubs.PlatformStandIn.Fault.HOLD);
        try {
            VAHelper.VABundle b = start(view(), "CAM-0002", VAHelper.RES_IV, param());
            // Shortens the connect wait to 2000 ms, measured on the clock that idleFor advances.
            b.mDTCConnectTimeOutMills = 2000;
            assertEquals(VAHelper.STEP_BEGIN, VAHelper.getState(b));
            // Each step moves one state: BEGIN to TOKEN_GOTTEN to DTC_CREATED, each returning 0.
            assertEquals(0, VAHelper.nextStep(b));
            assertEquals(VAHelper.STEP_TOKEN_GOTTEN, VAHelper.getState(b));
            assertEquals(0, VAHelper.nextStep(b));
            assertEquals(VAHelper.STEP_DTC_CREATED, VAHelper.getState(b));
            // With the HOLD fault on CAM-0002 the step returns 4001 while waiting.
            assertEquals(4001, VAHelper.nextStep(b));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // 1500 ms in, still under 2000, the wait goes on.
            assertEquals(4001, VAHelper.nextStep(b));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            try {
                // At 2500 ms the step throws TimeoutException instead of returning.
                VAHelper.nextStep(b);
                throw new AssertionError("no timeout");
            } catch (java.util.concurrent.TimeoutException expected) {
                assertEquals(VAHelper.STEP_DTC_CREATED, VAHelper.getState(b));
            }
        } finally {
            // Cleared in finally so the fault does not outlast this test.
            StandIns.platform.setFault("CAM-0002", com.melraro.stubs.PlatformStandIn.Fault.NONE);
        }
    }
}
