/*
 * Drives an Android camera from a handler thread, encodes its preview frames to H.264 and passes
 * each encoded frame, led by a 40-byte little-endian header, to a remote channel, a local MP4
 * recorder, or both. Preview frames arrive in mPreviewCallback through a single callback buffer.
 * There they are color-converted, rotated and fed to either a MediaCodec hardware encoder or the
 * software TSVideoEncoder. Software output passes through the bounded mEncoded264 queue, while
 * hardware output is pulled straight from the codec; in both cases FrameThread does the sending
 * and the hardware-frame recording. Camera and encoder work runs on the handler thread through
 * PreviewHandler message codes, and several entry points post a message when called from another
 * thread. The recorder field is guarded by this object's monitor, and the hardware codec by its
 * own lock while it is being re-created.
 */
package com.melraro.va.app.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.log.Log;
import com.melraro.va.Mp4Recorder;
import com.melraro.va.app.MPUSDKManager;
import com.melraro.va.app.MPUSdk;
import com.melraro.va.libs.JNIUtil;
import com.melraro.va.libs.TSVideoEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PreviewThread extends CameraThread {
    public static final boolean DEBUG = true;
    private static final String TAG = "PREVIEW";

    public static final String EXTRA_HEIGHT = "extra_height";
    public static final String EXTRA_WIDTH = "extra_width";

    static final int PRIVATE_DATA_LENGTH = 12;
    static final int VIDEO_DATA_LENGTH = 16;

    protected static final int MSG_PREVIEW_FRAME_FETCHED = 1000;
    protected static final int MSG_PREVIEW_FRAME_REQUESTED = 1001;

    public static final int RESULT_PREVIEW_SIZE_INVALID = 1;
    public static final int RESULT_TAKE_PICTURE_SIZE_INVALID = 2;
    public static final int RESULT_CONNECT_CAMERA_ERROR = 3;
    public static final int RESULT_RECORD_ERROR = 4;

    /**
     * Bit flags combined into mLoopType: value 1 is set when a channel loop is begun, and value 16
     * (bit 4) while a local recording path is set.
     */
    public static final int WRITE_FRAME_REMOTE_CHANNEL = 1;
    public static final int WRITE_FRAME_LOCAL_PATH = 1 << 4;

    private static final String MX2_AVC_ENCODER = "AVCEncoder";

    public static final String MIME_TYPE_VIDEO_AVC = "video/avc"; // H.264 Advanced Video

    private static final boolean THROW_FRAME = false;

    private boolean mWaitingForNextKeyFrame = false;
    /**
     * The only buffer registered with the camera for preview callbacks. It is allocated in
     * startPreview from the preview size and format and nulled by stopPreview, so onPreviewFrame
     * ignores any array that is not this exact instance.
     */
    byte[] mCameraData = null;
    byte[] mBufferReuse = null;

    /**
     * Hand-off from the preview callback (software encoder) to FrameThread. With capacity 10, the
     * put in offerFrameToBuffer blocks the callback once the sender falls ten frames behind.
     */
    protected ArrayBlockingQueue<ByteBuffer> mEncoded264 = new ArrayBlockingQueue<ByteBuffer>(10);
    /**
     * Pool of already-sent software frame buffers. FrameThread returns them via offerCache and the
     * callback reuses them via pollCache; when the pool is full, offer discards the buffer, and
     * both queues are cleared when FrameThread exits.
     */
    private ArrayBlockingQueue<ByteBuffer> mCached264 = new ArrayBlockingQueue<ByteBuffer>(10);
    /**
     * Encoder choice produced by selectCodec: the codec name plus the YUV input color format found
     * by getColorFormat. Only these two fields are persisted in preferences.
     */
    static class CodecInfo {
        String mName;
        int mColorFormat;
        int mWeight = 0;
    }

    protected final Context mContext;
    private TSVideoEncoder mEncoder;
    protected final Camera.CameraInfo mCameraInfo;
    private OrientationEventListener mEventListener;
    private int mLoopType;//0:no loop, 1:remote connected!, 1<<4: has save to file
    private Mp4Recorder mMp4Recoder;
    private TSChannel mChannel;
    protected short mFrameIdx;
    protected FrameThread mReadThread;

    private BroadcastReceiver mReceiver;

    /**
     * Held as Object and reached through getMediaCodec. A non-null value means the hardware path
     * is active, and that steers onPreviewFrame, FrameThread and the preview format chosen in
     * startPreview.
     */
    protected Object mMediaCodec;
    protected int mColorFormat;
    private int mPreviewFormat;
    /**
     * Frame budget in whole milliseconds, which the callback uses to work out how much time is
     * left before the next frame; e.g. 15 fps gives 1000/15 = 66.
     */
    protected int mTimePerFrame;

    protected long mLastRequestFrameTime;


    public PreviewThread(Context context, String name, int priority) {
        super(name, priority);
        // Only the application context is kept; it serves preferences, local broadcasts, resources
        // and the orientation listener.
        mContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 9) {
            mCameraInfo = new Camera.CameraInfo();
        } else {
            mCameraInfo = null;
        }
        // Integer milliseconds per frame from the base class rate; setFrameRate recomputes it
        // later, falling back to 20 fps when the rate is 0.
        mTimePerFrame = 1000 / mFrameRate;
    }

    public PreviewThread(Context context) {
        this(context, "PreviewThread", Process.THREAD_PRIORITY_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static void takePicture(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            if (image != null) {
                File dir = new File(MPUSDKManager.sPictureRoot);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String path = String.format("%s/%s.jpg", MPUSDKManager.sPictureRoot,
                        new SimpleDateFormat("MM-dd HH.mm.ss").format(new Date()));
                FileOutputStream fos = new FileOutputStream(path);
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception ex) {
            Log.e("Sys", "Error:" + ex.getMessage());
        }
    }

    /**
     * True when the character falls in one of the listed CJK ideograph, CJK symbol,
     * half/full-width form or general punctuation Unicode blocks.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * Handles each preview frame delivered in the callback buffer. It works out the pacing delay,
     * serves any pending one-shot snapshot and, while streaming, converts, rotates and encodes the
     * frame with whichever encoder is active.
     */
    protected Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        // Wall-clock time of the previous callback; 0 marks the first frame this callback object
        // sees.
        long mCallbackMillis = 0;

        int mFrameCout = 0;

        @SuppressLint("DefaultLocale")
        @TargetApi(16)
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A frame in any other array, such as one delivered after stopPreview nulled
            // mCameraData, is dropped without further work.
            if (mCameraData == null || mCameraData != data) {
                return;
            }
            long now = 0;
            long delay = 0;
            if (mCallbackMillis == 0) {
                mFrameCout = 0;
                mCallbackMillis = System.currentTimeMillis();
                delay = 0;
            } else {
                mFrameCout++;
                now = System.currentTimeMillis() - mCallbackMillis;
                mCallbackMillis = System.currentTimeMillis();
                // Remaining frame budget: with mTimePerFrame 66 and 40 ms since the previous
                // frame, this is 66 - 40 - 1 = 25. A slow frame yields a negative value.
                delay = mTimePerFrame - now - 1;
            }
            tryFeedCamera(delay);
            // The callback time in milliseconds becomes the codec presentation time; it is
            // multiplied by 1000 into microseconds when queued.
            long timeStamp = mCallbackMillis;

            // The field is read once and cleared before delivery, so each requested shot is served
            // once, from the frame before any conversion or rotation.
            TakeShotCallback takeShot = mTakeShotCallback;
            if (takeShot != null) {
                mTakeShotCallback = null;
                takeShot.onOneShot(nv21ToBitmap(data, mSize[0], mSize[1], mJpegQuality,
                        mPreviewFormat == ImageFormat.YV12));
            }
            if (mBufferReuse == null) {
                mBufferReuse = new byte[data.length];
            }
            // Without a running FrameThread nothing consumes encoded output, so the frame is not
            // encoded.
            if (!isStreaming()) {
                return;
            }
            long timestamp = System.currentTimeMillis();
            // Hardware path: the frame is converted in place to the layout the codec expects,
            // rotated, then queued raw. Encoded output is read later by FrameThread.hwcodec.
            if (mMediaCodec != null) {
                MediaCodec mediaCodec = getMediaCodec();
                // Same lock that resetEncoder holds while re-creating the encoder, so a frame is
                // never queued into a codec being replaced. A frame that waited while the codec
                // was replaced is dropped.
                synchronized (mediaCodec) {
                    if (mediaCodec != mMediaCodec) return;
                    // startPreview picks YV12 for a planar codec and NV21 otherwise. So a planar
                    // codec gets YV12 repacked to planar 4:2:0, a semi-planar codec gets NV21
                    // repacked to semi-planar, and any other accepted format also gets the
                    // semi-planar repacking.
                    if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        if (mPreviewFormat == ImageFormat.YV12) {
                            JNIUtil.yV12ToYUV420P(data, mSize[0], mSize[1]);
                        }
                    } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        if (mPreviewFormat == ImageFormat.NV21) {
                            JNIUtil.nV21To420SP(data, mSize[0], mSize[1]);
                        }
                    } else {
                        JNIUtil.nV21To420SP(data, mSize[0], mSize[1]);
                    }

                    // Rotation runs after color conversion and swaps the dimensions for 90 or 270
                    // degrees, e.g. 640x480 becomes 480x640, matching the size tryInitHWEncoder
                    // configured.
                    int rotateDegree = getAdaptedRotateDegree();
                    int w = mSize[0];
                    int h = mSize[1];
                    if (rotateDegree % 180 != 0) {
                        // Format 0 selects the planar layout for YV12 data and 1 the
                        // interleaved-chroma layout for everything else.
                        yuvRotate(data, mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], rotateDegree);
                        w = mSize[1];
                        h = mSize[0];
                    }
                    addOverlay2YUV(data, w, h);

                    // A pending key-frame request is consumed by exactly one frame, which is
                    // queued with the sync-frame flag.
                    boolean needKeyFrm = mKeyFrmCount > 0;
                    if (needKeyFrm) {
                        --mKeyFrmCount;
                        Log.e("CameraThread", "request key frame!");
                    }

                    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                    // Waits at most 30 ms for a free input buffer; if none comes, this frame is
                    // not encoded.
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(30 * 1000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(data);
                        // The whole array is copied, so the codec's input buffer must hold at
                        // least data.length bytes.
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, timeStamp * 1000, needKeyFrm ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
                    }
                }
            } else {
                // Software path: the frame is encoded synchronously in this callback into a buffer
                // that keeps its first 40 bytes for the header that swcodec writes.
                FrameThread readThread = mReadThread;
                TSVideoEncoder enc = mEncoder;
                if (enc != null) {
                    // One-element arrays serve as in/out parameters: keyFrm both requests and
                    // reports a key frame, and len receives the encoded length.
                    byte[] keyFrm = new byte[1];
                    if (mKeyFrmCount > 0) {
                        Log.e("CameraThread", "request key frame!");
                        --mKeyFrmCount;
                        keyFrm[0] = 1;
                    }
                    int[] len = {0};
                    int[] size = new int[]{mSize[0], mSize[1]};
                    int rotateDegree = getAdaptedRotateDegree();
                    if (rotateDegree % 180 != 0) {
                        yuvRotate(data, mPreviewFormat == ImageFormat.YV12 ? 0 : 1, mSize[0], mSize[1], rotateDegree);
                        size[0] = mSize[1];
                        size[1] = mSize[0];
                    }

                    addOverlay2YUV(data, size[0], size[1]);

                    // Reuses a returned buffer when one is available. A new buffer holds
                    // width*height bytes, e.g. 307200 for 640x480, and is little-endian like the
                    // header fields.
                    ByteBuffer frame = pollCache();
                    if (frame == null) {
                        frame = ByteBuffer.allocate(mSize[0] * mSize[1]);
                        frame.order(ByteOrder.LITTLE_ENDIAN);
                    } else if (frame.capacity() < len[0] + 40) {
                        frame = ByteBuffer.allocate(frame.capacity() * 2);
                        frame.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        frame.clear();
                    }

                    long begin = System.currentTimeMillis();
                    // the encoded data is written after a 40 byte header
                    int ret = enc.encode(data, 0, frame.array(),
                            40, len, keyFrm);
                    Log.d(TAG, String.format("sw encode [key:%d, idx:%d] spend : %d", keyFrm[0], mFrameCout, System.currentTimeMillis() - begin));
                    // A positive return means output was produced. After swcodec rewinds it to 0,
                    // the buffer spans the header plus len[0] encoded bytes.
                    if (ret > 0) {
                        frame.position(40);
                        frame.limit(len[0] + 40);
                        swcodec(frame, keyFrm[0], timestamp);

                        try {
                            // An interrupt only loses this frame; later callbacks continue as
                            // normal.
                            offerFrameToBuffer(frame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


    };


    /**
     * Returns null when the pool is empty.
     */
    protected ByteBuffer pollCache() {
        return mCached264.poll();
    }

    protected void offerCache(ByteBuffer cache) {
        mCached264.offer(cache);
    }

    /**
     * Records a software-encoded frame under this object's lock, then blocks until the queue has
     * room for FrameThread. The put happens outside the lock, so a full queue does not hold the
     * lock that setRecorder and FrameThread take.
     */
    protected void offerFrameToBuffer(ByteBuffer frame) throws InterruptedException {
        synchronized (this) {
            if (mMp4Recoder != null) {
                int r = mMp4Recoder.pumpVideoFrame(frame.array(), frame.position(), frame.remaining());
                // A pumpVideoFrame result of -5 counts as success. Any other nonzero result
                // reports RESULT_RECORD_ERROR once to the record receiver and closes the recorder,
                // while the frame still goes on to the queue.
                if (r == -5) {
                    r = 0;
                }
                if (r != 0) {
                    if (mRecordResultRR != null) {
                        mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                        mRecordResultRR = null;
                    }
                    if (mMp4Recoder != null) {
                        mMp4Recoder.close();
                        mMp4Recoder = null;
                    }
                }
            }
        }
        mEncoded264.put(frame);
    }

    private void addOverlay2YUV(byte[] data, int width, int height) {
    }

    DecimalFormat df = new DecimalFormat("000.00000");

    /**
     * Writes the 40-byte little-endian header at the start of the frame and leaves position 0, so
     * the buffer covers header plus encoded data. Layout: seconds as int at 0, milliseconds cast
     * to int at 4, key flag at 8, width at 12, height at 14, the short 1 at 16, fps at 18, zero
     * ints at 20 and 24, format 4 at 28, and the 180-degree flag at 29.
     */
    private void swcodec(ByteBuffer x264, byte keyFrame, long timeStamp) {
        x264.position(0);
        x264.putInt((int) (timeStamp / 1000));//high int
        x264.putInt((int) (timeStamp));//low int

        x264.put(keyFrame);
        // These reads only move past bytes 9 to 11 and leave their earlier contents in place,
        // whereas hwcodec writes zeros there.
        x264.get();
        x264.getShort();

        int rotateDegree = getAdaptedRotateDegree();

        // Dimensions after rotation, matching the size the software encoder was created with.
        short w = (short) (rotateDegree % 180 != 0 ? mSize[1] : mSize[0]);
        short h = (short) (rotateDegree % 180 != 0 ? mSize[0] : mSize[1]);
        x264.putShort(w);
        x264.putShort(h);
        x264.putShort((short) 1);
        x264.put((byte) mFrameRate);//fps
        x264.put((byte) 0);
        x264.putInt(0);
        x264.putInt(0);

        // data format
        byte format = 4; // 4 mean h.264
        x264.put(format);

        // rotation
        x264.put((byte) (rotateDegree == 180 ? 1 : 0));
        x264.position(0);
    }

    /**
     * Starts the base thread, then registers a local broadcast receiver that stays registered
     * until stopThread. The receiver maps key-frame requests, quality changes, logout and
     * plugin-state broadcasts onto this object's methods.
     */
    @Override
    public void startThread(ResultReceiver rr) {
        super.startThread(rr);
        IntentFilter inf = new IntentFilter("ACTION_REQUEST_KEYFRAME");

        inf.addAction("ACTION_VIDEO_QUALITY_CHANGED");
        inf.addAction("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT");
        inf.addAction("action-F-plugin-insert-state-changed");
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_REQUEST_KEYFRAME")) {
                    requestKeyFrame();
                } else if (intent.getAction().equals("ACTION_VIDEO_QUALITY_CHANGED")) {
                    // Missing extras default to 500000 bps and 10 fps. A failure to rebuild the
                    // encoder is reported as error 276.
                    int newBitRate = intent.getIntExtra("EXTRA_BITRATE", 500 * 1000);
                    int newFrameRate = intent.getIntExtra("EXTRA_FRAMERATE", 10);
                    try {
                        resetEncoder(newBitRate, newFrameRate);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_message_detail", e.getMessage());
                        reportError(276, bundle);
                    }
                } else if (intent.getAction().equals("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT")) {
                    // Logout tears down in order: camera, then frame loop, then the thread itself.
                    stopCamera();
                    endFrameLoop();
                    stopThread();
                } else if(intent.getAction().equals("action-F-plugin-insert-state-changed")){
                    boolean isInsert = intent.getBooleanExtra("extra-F-plugin-inserted",false);

                    // Switches when the plugin state and the current camera id disagree: inserted
                    // while on camera 0, or removed while on any other camera.
                    if((mCameraId == 0 && isInsert) || (mCameraId != 0 && isInsert == false)){
                        switchCamera();
                    }
                }
            }

        };

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, inf);
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void initHandler() {
        mHandler = new PreviewHandler(this);
    }

    /**
     * Errors from unlock are only logged; the same holds for autofocus and reconnect below.
     */
    protected void unLockCamera() {
        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void focusCamera(int touchX, int touchY) {
        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.autoFocus(mAutoFocusCB);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void feedCamera() {
        Camera camera = mCamera;
        if (camera != null) {
            byte[] data = mCameraData;
            if (data != null) {
                camera.addCallbackBuffer(data);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void lockCamera() {
        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void startPreview() {
        SurfaceView surfaceView = mSurfaceView;
        Camera camera = mCamera;
        if (surfaceView != null && camera != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();

            Camera.Parameters glParam = camera.getParameters();
            try {
                // Snaps the requested size to the supported preview size nearest in width; if it
                // changed, the new size is sent with RESULT_PREVIEW_SIZE_INVALID.
                boolean changed = determineClosestSupportedResolution(glParam, mSize);
                if (changed) {
                    if (mRR != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(EXTRA_WIDTH, mSize[0]);
                        bundle.putInt(EXTRA_HEIGHT, mSize[1]);
                        mRR.send(RESULT_PREVIEW_SIZE_INVALID, bundle);
                    }
                }
                glParam.setPreviewSize(mSize[0], mSize[1]);

                glParam.setPictureFormat(PixelFormat.JPEG);
                if (Build.VERSION.SDK_INT >= 14) {
                }
                if (Build.VERSION.SDK_INT >= 9) {
                    // Picks the supported range with the highest maximum, in frames per second
                    // times 1000.
                    int[] fpsRange = determineMaximumSupportedFramerate(glParam);
                    glParam.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                }

                // Size and frame rate are committed first, so a failure in the picture-related
                // settings below, which is caught separately, does not stop preview from starting.
                camera.setParameters(glParam);
                try {
                    boolean changed2 = determineClosestSupportedPictureResolution(glParam, mTakePictureSize);
                    if (changed2) {
                        if (mRR != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(EXTRA_WIDTH, mTakePictureSize[0]);
                            bundle.putInt(EXTRA_HEIGHT, mTakePictureSize[1]);
                            mRR.send(RESULT_TAKE_PICTURE_SIZE_INVALID, bundle);
                        }
                    }


                    glParam.setPictureSize(mTakePictureSize[0], mTakePictureSize[1]);
                    // The hardware path uses YV12 only for a planar codec and NV21 otherwise,
                    // while the software path always uses YV12. The choice is stored in
                    // mPreviewFormat because conversion and rotation in the callback depend on it.
                    int previewFormat = ImageFormat.NV21;
                    if (mMediaCodec != null) {
                        if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            previewFormat = ImageFormat.YV12;
                            Log.i(TAG, "camera previewformat use YV12 because colorformat is 420P");
                        }
                    } else {
                        previewFormat = ImageFormat.YV12;
                    }
                    if (previewFormat == ImageFormat.NV21) {
                        Log.i(TAG, " camera previewformat use NV21 as default.");
                    }
                    glParam.setPreviewFormat(previewFormat);
                    mPreviewFormat = previewFormat;
                    glParam.setJpegQuality(mJpegQuality);
                    camera.setParameters(glParam);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallbackWithBuffer(mPreviewCallback);
                camera.startPreview();

                Log.i("CameraThread", "size : " + mSize[0] + ", " + mSize[1]);
                // Fails when an earlier buffer was not cleared by stopPreview first.
                Assert.assertNull(mCameraData);
                Camera.Size size = mCamera.getParameters().getPreviewSize();
                int format = mCamera.getParameters().getPreviewFormat();
                int bpp = ImageFormat.getBitsPerPixel(format);
                // Buffer size comes from the applied preview parameters, e.g. 640x480 at 12 bits
                // per pixel gives 460800 bytes.
                mCameraData = new byte[size.width * size.height
                        * bpp / 8];
                camera.addCallbackBuffer(mCameraData);
            } catch (Exception e) {
                // On any failure the camera is released and dropped, so later calls find no
                // camera.
                camera.release();
                mCamera = null;
                e.printStackTrace();
            }
        } else {
            if (camera == null) {
                Log.e("CameraThread", "start preview failed, camera is null");
            } else {
                Log.e("CameraThread", "start preview failed, surface is null");
            }
        }
    }

    /**
     * Nulling mCameraData makes late callbacks ignored and lets the next startPreview pass its
     * null assertion.
     */
    protected void stopPreview() {
        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.stopPreview();
                Log.e("CameraThread", "stopPreview");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("CameraThread", "stopPreview failed:camera is null!");
        }

        mCameraData = null;
        mBufferReuse = null;
    }

    protected void releaseCamera() {
        // The orientation listener is disabled before the camera is released.
        if (mEventListener != null) {
            mEventListener.disable();
            mEventListener = null;
        }
        Camera camera = mCamera;
        if (camera != null) {
            // Cleared before release, so code that snapshots mCamera afterwards sees null.
            mCamera = null;
            camera.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void openCamera(int id) throws IOException {
        // -1 means reopen the current camera id.
        id = id == -1 ? mCameraId : id;
        Camera camera = openCameraOf(id);
        if (camera == null) {
            return;
        }
        if (mCameraInfo != null) {
            Camera.getCameraInfo(id, mCameraInfo);
        }
        // Computed only when no orientation is stored. E.g. a back camera mounted at 90 with
        // screen rotation 0 gives (90 - 0 + 360) % 360 = 90, and a front camera at 270 with
        // rotation 90 gives (270 + 90) % 360 = 0, which stays 0 after the mirror step.
        if (mDisplayOrientationDegree == 0) {
            int rotation = 0;
            switch (mScreenRotation) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }
            int result;
            if (mCameraInfo != null) {
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (mCameraInfo.orientation + rotation) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                } else {  // back-facing
                    result = (mCameraInfo.orientation - rotation + 360) % 360;
                }
            } else {
                // Without camera info the screen rotation is simply inverted, e.g. 90 becomes 270.
                result = (360 - rotation) % 360;
            }

            mDisplayOrientationDegree = result;
            if (!"".equals("tsp4430")) {
                camera.setDisplayOrientation(result);
            }
        } else {
            if (!"".equals("tsp4430")) {
                camera.setDisplayOrientation(mDisplayOrientationDegree);
            }
        }

        Camera.Parameters initParam = camera.getParameters();
        // Same width-based snapping as in startPreview, reported the same way.
        boolean changed = determineClosestSupportedResolution(initParam, mSize);
        if (changed) {
            if (mRR != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_WIDTH, mSize[0]);
                bundle.putInt(EXTRA_HEIGHT, mSize[1]);
                mRR.send(RESULT_PREVIEW_SIZE_INVALID, bundle);
            }
        }

        mEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;  //手机平放时，检测不到有效的角度
                //只检测是否有四个角度的改变
                orientation = (orientation + 45) / 90 * 90;
                //系统坐标相对于显示坐标之间的最短路径的角度
                int rotation = 0;
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (mCameraInfo.orientation - orientation + 360) % 360;
                } else { // back-facing camera
                    rotation = (mCameraInfo.orientation + orientation) % 360;
                }
            }
        };
        // State is reset and mCamera is published last, after the listener is built.
        mCameraId = id;
        mFrameCount = 0;
        mIsWaitingKeyFrm = false;
        mCamera = camera;
    }

    private void setRotation(int rotation) {
        // Off the handler thread the call is re-posted as message 17; on it, the JPEG rotation
        // parameter is set on the current camera.
        if (Looper.myLooper() != mHandler.getLooper()) {
            Message msg = mHandler.obtainMessage(17, rotation, 0);
            msg.sendToTarget();
        } else {
            Camera camera = mCamera;
            if (camera != null) {
                Camera.Parameters param = camera.getParameters();
                param.setRotation(rotation);
                camera.setParameters(param);
            }
        }
    }

    @TargetApi(16)
    protected void releaseEncoder() {
        // The frame loop is stopped first, so FrameThread is no longer reading from the encoder
        // being released.
        endFrameLoop();
        // hw encoder
        if (mMediaCodec != null) {
            MediaCodec mediaCodec = getMediaCodec();
            mediaCodec.release();
            mMediaCodec = null;
        } else if (mEncoder != null) {// sw encoder
            mEncoder.close();
            mEncoder = null;
        }
    }

    protected void acqureEncoder() throws IOException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The user preference overrides the resource default. Below API 16 the software encoder is
        // always used.
        boolean useHwEnc = pref.getBoolean(mContext.getString(R.string.key_use_hw_encode), mContext.getResources().getBoolean(R.bool.hw_encode_enable));
        if (!useHwEnc || Build.VERSION.SDK_INT < 16) {
            initSWEncoder();
        } else {
            tryInitHWEncoder();
        }
    }

    protected void beginFrameLoop() {
        // Marshalled to the handler thread as message 15. Only there is a new FrameThread started,
        // and only if none is running.
        if (Looper.myLooper() != mHandler.getLooper()) {
            Message msg = mHandler.obtainMessage(15);
            msg.sendToTarget();
        } else {
            if (!isStreaming()) {
                mFrameIdx = 0;
                mReadThread = new FrameThread();
                mReadThread.start();
            }
        }
    }

    /**
     * Requires a non-null channel. If the loop already runs, success code 277 is sent at once;
     * otherwise the new FrameThread sends it when it starts with a channel.
     */
    public void beginFrameLoop(TSChannel channel) {
        if (channel == null) {
            throw new NullPointerException("channel is null!");
        }
        mChannel = channel;
        mLoopType |= 1;
        if (isStreaming()) {
            // 已经开启了录制， 直接通知处理成功
            if (mRR != null) {
                mRR.send(277, null);
            }
        } else {
            beginFrameLoop();
        }
    }

    public void endFrameLoop() {
        // mReadThread is cleared before the interrupt so the loop condition fails. The interrupt
        // wakes a blocked take or sleep, and join waits for the thread's cleanup to finish.
        FrameThread thread = mReadThread;
        if (thread != null) {
            mReadThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStreaming() {
        return mReadThread != null;
    }

    /**
     * Codec configuration bytes captured by hwcodec and placed before every later key frame.
     */
    private ByteBuffer mSpspps;

    /**
     * Consumer of encoded frames: software frames come from mEncoded264 and hardware frames are
     * polled from the codec. It records hardware frames and writes every frame to the channel with
     * retries. It exits when neither a channel nor a recording remains.
     */
    class FrameThread extends Thread {
        /**
         * Backing array reused for every hardware frame and grown on demand, so a buffer returned
         * by hwcodec is valid only until the next call.
         */
        byte[] mHwBufferReuse;
        Object mBufferInfo = null;

        public FrameThread() {
            super("READ_264_LOOPER");
        }

        @SuppressWarnings("deprecation")
        @TargetApi(16)
        @Override
        public void run() {
            TSChannel channel = mChannel;
            if (mRR != null && channel != null) {
                mRR.send(277, null);
            }
            if (mMediaCodec != null) {
                // Hardware output arrays start at width*height bytes and grow inside hwcodec.
                mBufferInfo = new MediaCodec.BufferInfo();
                mHwBufferReuse = new byte[mSize[0] * mSize[1]];
            }
            try {
                while (mReadThread != null) {
                    channel = mChannel;
                    ByteBuffer h264Byte = null;
                    Object codec = mMediaCodec;
                    boolean writeFile = false;
                    // The recording state is sampled once per frame, under the same lock
                    // setRecorder uses.
                    synchronized (PreviewThread.this) {
                        writeFile = mMp4Recoder != null;
                    }
                    if (codec == null) {
                        // Blocks until the callback delivers a software frame; an interrupt from
                        // endFrameLoop ends the loop.
                        h264Byte = mEncoded264.take();
                    } else {
                        // null means no frame this round, e.g. the 30 ms wait timed out or a
                        // config buffer was consumed.
                        h264Byte = hwcodec(getMediaCodec());
                        if (h264Byte == null) {
                            continue;
                        }
                        // Hardware frames are recorded here; software frames were already recorded
                        // in offerFrameToBuffer. -5 counts as success, and any other failure
                        // reports RESULT_RECORD_ERROR once and closes the recorder.
                        synchronized (PreviewThread.this) {
                            if (mMp4Recoder != null) {
                                int r = mMp4Recoder.pumpVideoFrame(h264Byte.array(), h264Byte.position(), h264Byte.remaining());
                                if (r == -5) {
                                    r = 0;
                                }
                                if (r != 0) {
                                    if (mRecordResultRR != null) {
                                        mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                                        mRecordResultRR = null;
                                    }
                                    if (mMp4Recoder != null) {
                                        mMp4Recoder.close();
                                        mMp4Recoder = null;
                                    }
                                }
                            }
                        }
                    }

                    if (channel == null) {
                        // nothing to send and nothing to record: stop the loop
                        if (!writeFile) {
                            break;
                        }
                    } else {
                        boolean done = false;
                        // A false return from writeVideoFrame retries the same frame every 10 ms
                        // until it is accepted.
                        while (!done) {
                            done = true;
                            if (!writeFile) {
                                // Without recording, an IOException propagates to the outer catch,
                                // which sends 278 and ends the loop.
                                done = MPUSdk.writeVideoFrame(channel, h264Byte);
                            } else {
                                // keep recording locally even if the remote channel fails
                                try {
                                    done = MPUSdk.writeVideoFrame(channel, h264Byte);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    done = true;
                                    // Dropping the channel makes later frames skip sending; 278
                                    // reports the channel loss.
                                    channel = null;
                                    mChannel = channel;
                                    if (mRR != null) {
                                        mRR.send(278, null);
                                    }
                                }
                            }
                            if (!done) {
                                Thread.sleep(10);
                            }
                        }
                    }

                    // Only software buffers are recycled; hardware frames wrap mHwBufferReuse.
                    if (codec == null) {
                        offerCache(h264Byte);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (mRR != null) {
                    mRR.send(278, null);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                Log.i(TAG, "im finally");
                // mReadThread is still set only when the loop ended on its own rather than through
                // endFrameLoop, and only that case broadcasts ACTION_VIDEO_STOPED.
                boolean closedbyExp = mReadThread != null;
                mReadThread = null;
                if (closedbyExp) {
                    Intent stopVideo = new Intent("ACTION_VIDEO_STOPED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(stopVideo);
                }
                mEncoded264.clear();
                mCached264.clear();
                try {
                    // channel holds the last value the loop saw and may be null here.
                    MPUSdk.stopVideo(channel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @TargetApi(16)
        private ByteBuffer hwcodec(MediaCodec mediaCodec) throws IOException, InterruptedException {
            final MediaCodec.BufferInfo bufferInfos = (MediaCodec.BufferInfo) mBufferInfo;
            int deqIndex = 0;
            ByteBuffer h264Byte = null;
            deqIndex = mediaCodec.dequeueOutputBuffer(bufferInfos, 30 * 1000);
            if (deqIndex >= 0) {
                ByteBuffer[] outBuffers = mediaCodec.getOutputBuffers();
                ByteBuffer outBuffer = outBuffers[deqIndex];
                if ((bufferInfos.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte[] bytes = new byte[bufferInfos.size];
                    outBuffer.get(bytes);
                    mSpspps = ByteBuffer.wrap(bytes);
                    Log.e("CameraThread", "sps pps ! ");
                    mediaCodec.releaseOutputBuffer(deqIndex, false);
                } else {
                    boolean isKeyFrm = (bufferInfos.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                    int spspps_len = 0;
                    if (isKeyFrm) {
                        Log.e("CameraThread", "key frm !");
                        // Non-key frames carry no config prefix, and a key frame that comes before
                        // any config buffer gets none either.
                        spspps_len = mSpspps != null ? mSpspps.capacity() : 0;
                    }
                    // 40 byte header, then sps/pps for key frames, then the frame data
                    int capacity = 40 + spspps_len + bufferInfos.size;
                    if (mHwBufferReuse.length < capacity) {
                        mHwBufferReuse = new byte[capacity];
                    }

                    int rotateDegree = getAdaptedRotateDegree();

                    // Wrapping from offset 0 sets the limit to capacity, so the frame covers
                    // header, prefix and payload.
                    h264Byte = ByteBuffer.wrap(mHwBufferReuse, 0, capacity);
                    h264Byte.order(ByteOrder.LITTLE_ENDIAN);
                    h264Byte.putInt((int) (System.currentTimeMillis() / 1000));//high int
                    // The second header int is the codec's presentation time in milliseconds,
                    // while the first comes from the wall clock.
                    h264Byte.putInt((int) (bufferInfos.presentationTimeUs / 1000));//low int

                    // Same byte layout as swcodec writes, with bytes 9 to 11 set to zero here.
                    h264Byte.put((byte) (isKeyFrm ? 1 : 0));//1 for I
                    h264Byte.put((byte) 0);
                    h264Byte.putShort((short) 0);
                    short w = (short) (rotateDegree % 180 != 0 ? mSize[1] : mSize[0]);//w
                    short h = (short) (rotateDegree % 180 != 0 ? mSize[0] : mSize[1]);//h
                    h264Byte.putShort(w);
                    h264Byte.putShort(h);
                    h264Byte.putShort((short) 1);
                    h264Byte.put((byte) (mFrameRate));//fps
                    h264Byte.put((byte) 0);
                    h264Byte.putInt(0);
                    h264Byte.putInt(0);
                    // data format
                    byte format = 4; // 4 mean h.264
                    h264Byte.put(format);
                    //rotation
                    h264Byte.put((byte) (rotateDegree == 180 ? 1 : 0));

                    // clear rewinds the saved config so the whole prefix is copied to offset 40
                    // each time.
                    if (spspps_len != 0) {
                        mSpspps.clear();
                        mSpspps.get(mHwBufferReuse, 40, spspps_len);
                    }
                    outBuffer.get(mHwBufferReuse, spspps_len + 40, bufferInfos.size);
                    outBuffer.clear();

                    //告诉系统已经消费了
                    mediaCodec.releaseOutputBuffer(deqIndex, false);
                    // Rewound so consumers read from the header.
                    h264Byte.position(0);
                }
            }
            return h264Byte;
        }

    }

    protected void onRead264FromOmx() {

    }

    /**
     * Passes handler-thread message codes to the preview thread, which it holds by weak reference,
     * then hands each message to the base handler. Messages that arrive after the thread is gone
     * are dropped.
     */
    static class PreviewHandler extends CameraThread.NoLeakHandler {

        public PreviewHandler(CameraThread videoRunnable) {
            super(videoRunnable);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            PreviewThread videoRunnable = (PreviewThread) mRef.get();
            if (videoRunnable != null) {
                switch (msg.what) {
                    case 4:
                        videoRunnable.feedCamera();
                        break;
                    case 15:
                        videoRunnable.beginFrameLoop();
                        break;
                    case -15:
                        videoRunnable.endFrameLoop();
                        break;
                    // Message 1 applies new video parameters, if given, before opening the camera
                    // named in arg1; a failure is reported as error 273.
                    case 1: {
                        if (msg.obj != null) {
                            videoRunnable.setVideoParam((VideoParam) msg.obj);
                        }
                        int id = msg.arg1;
                        try {
                            videoRunnable.openCamera(id);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_message_detail", e.getMessage());
                            videoRunnable.reportError(273, bundle);
                        }
                        break;
                    }
                    case 2:
                        videoRunnable.startPreview();
                        // Schedules an autofocus one second after preview starts; message -2
                        // removes it if it is still pending.
                        sendEmptyMessageDelayed(5, 1000);
                        break;
                    case 5:
                        videoRunnable.focusCamera(msg.arg1, msg.arg2);
                        break;
                    case -2:
                        removeMessages(5);
                        videoRunnable.stopPreview();
                        break;
                    case 12: {
                        Camera.PictureCallback jpegCB = (Camera.PictureCallback) msg.obj;
                        videoRunnable.takePicture(jpegCB);
                        break;
                    }
                    case 6:
                        try {
                            // An encoder failure reports 276 and also releases the camera.
                            videoRunnable.acqureEncoder();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_message_detail", e.getMessage());
                            videoRunnable.reportError(276, bundle);
                            videoRunnable.releaseCamera();
                        }
                        break;
                    case 7:
                        videoRunnable.releaseEncoder();
                        break;
                    case 8: {
                        // With no camera, handling ends here without reaching the base handler.
                        Camera camera = videoRunnable.mCamera;
                        if (camera != null) {
                            Camera.Parameters param = (Camera.Parameters) msg.obj;
                            camera.setParameters(param);
                            break;
                        }
                        return;
                    }
                    case -1:
                        videoRunnable.releaseCamera();
                        break;
                    case 16:
                        videoRunnable.requestKeyFrame();
                        break;
                    case 17:
                        videoRunnable.setRotation(msg.arg1);
                        break;
                    case 18:
                        videoRunnable.onRead264FromOmx();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Casts the field; returns null while the software encoder is active.
     */
    public MediaCodec getMediaCodec() {
        return (android.media.MediaCodec) mMediaCodec;
    }

    @Override
    public void stopThread() {
        // Undoes the registration made in startThread before the base thread stops.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.stopThread();
    }

    public void requestKeyFrame() {
        // On the handler thread, a hardware codec on API 19+ gets an immediate sync-frame request.
        // Otherwise mKeyFrmCount is set, so the next encoded preview frame is forced to be a key
        // frame. Other threads post message 16.
        if (Looper.myLooper() == mHandler.getLooper()) {
            if (mMediaCodec != null && Build.VERSION.SDK_INT >= 19) {
                Bundle para = new Bundle();
                para.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                MediaCodec mediaCodec = getMediaCodec();
                mediaCodec.setParameters(para);
                Log.i(TAG, "key frame will come soon.");
            } else {
                mKeyFrmCount = 1;
            }
        } else {
            Message msg = mHandler.obtainMessage(16);
            msg.sendToTarget();
        }
    }

    /**
     * Stores the new rates, then updates a running hardware encoder. On API 19+ it changes the
     * bitrate live and requests a sync frame; below that it releases, re-creates and restarts the
     * loop under the codec's lock. With the software encoder only the stored rates change.
     */
    public void resetEncoder(int newBitRate, int newFrameRate) throws IOException {
        setFrameRate(newFrameRate);
        setBitRate(newBitRate);
        if (mMediaCodec != null) {
            MediaCodec mediaCodec = getMediaCodec();
            if (Build.VERSION.SDK_INT >= 19) {
                Bundle para = new Bundle();
                para.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitRate);
                para.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                Log.i(TAG, String.format("resetEncoder:%d,%d, setparam:%s", newBitRate, newFrameRate, String.valueOf(para)));
                mediaCodec.setParameters(para);
            } else {
                Log.i(TAG, String.format("re init encoder begin:%d,%d", newBitRate, newFrameRate));
                long timestamp = SystemClock.currentThreadTimeMillis();
                synchronized (mMediaCodec) {
                    releaseEncoder();
                    acqureEncoder();
                    beginFrameLoop();
                }
                Log.i(TAG, String.format("re init encoder spend:%d", SystemClock.currentThreadTimeMillis() - timestamp));
            }
        }
    }

    public boolean takePicture(String localPath, int quality) {
        return false;
    }

    /**
     * A non-empty path replaces any open recorder, starts the loop and requests a key frame. An
     * empty path closes the recorder and stops the loop only when no channel is set. Recorder
     * fields change under the object's lock, which FrameThread and offerFrameToBuffer share.
     */
    public void setRecorder(String localPath, ResultReceiver rr) {
        if (!TextUtils.isEmpty(localPath)) {
            synchronized (PreviewThread.this) {
                if (mMp4Recoder != null) {
                    mMp4Recoder.close();
                }
                mMp4Recoder = new Mp4Recorder();
                mMp4Recoder.open(localPath);
                mFirstKeyfrmFethced = false;
                mRecordResultRR = rr;
            }
            beginFrameLoop();
            tryFeedCamera();
            requestKeyFrame();
            mLoopType |= WRITE_FRAME_LOCAL_PATH;
        } else {
            synchronized (PreviewThread.this) {
                android.util.Log.i("CameraThread", "setRecorder1 " + mMp4Recoder);
                if (mMp4Recoder != null) {
                    mMp4Recoder.close();
                    mMp4Recoder = null;
                }
                android.util.Log.i("CameraThread", "setRecorder2");
                mRecordResultRR = null;
            }
            if (mChannel == null) {
                endFrameLoop();
            }
            mLoopType &= ~WRITE_FRAME_LOCAL_PATH;
        }
    }

    /**
     * Precedence: an explicit mFrameRotateDegree unless it is -1; else 0 when the display
     * orientation is 0; else 90 for the back camera and 270 for the front. Without camera info, id
     * 0 counts as the back camera.
     */
    protected int getAdaptedRotateDegree() {
        int rotateDegree = 90;
        if (mFrameRotateDegree != -1) {
            rotateDegree = mFrameRotateDegree;
        } else {
            if (mDisplayOrientationDegree == 0) {
                rotateDegree = 0;
            } else {
                if (mCameraInfo == null) {
                    rotateDegree = mCameraId == 0 ? 90 : 270;
                } else {
                    rotateDegree = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
                }
            }
        }
        return rotateDegree;
    }

    /**
     * Format 0 is planar: Y, then two quarter-size chroma planes rotated one after the other; for
     * 640x480 they start at offsets 307200 and 384000. Format 1 rotates Y, then the interleaved
     * chroma as 320x240 two-byte units for 640x480, so each chroma pair stays together.
     */
    private static void yuvRotate(byte[] data, int format, int width, int height, int rotateDegree) {
        if (format == 0) {
            JNIUtil.rotateMatrix(data, 0, width, height, rotateDegree);
            int offset = width * height;
            JNIUtil.rotateMatrix(data, offset, width / 2, height / 2, rotateDegree);
            offset += width * height / 4;
            JNIUtil.rotateMatrix(data, offset, width / 2, height / 2, rotateDegree);
        } else if (format == 1) {
            JNIUtil.rotateMatrix(data, 0, width, height, rotateDegree);
            JNIUtil.rotateShortMatrix(data, width * height, width / 2, height / 2, rotateDegree);

        }
    }

    @Override
    public void takePicture(final Camera.PictureCallback jpegCB) {
        // The capture runs only on this thread; other callers go through the base class.
        if (Thread.currentThread() == this) {
            final Camera c = mCamera;
            if (c != null) {
                Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        Log.i("CameraThread", "shutter!");
                    }
                };
                // The camera stops preview for a capture, so preview is restarted and the buffer
                // fed after the JPEG is delivered.
                Camera.PictureCallback cb = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        jpegCB.onPictureTaken(data, camera);
                        c.startPreview();
                        tryFeedCamera();
                    }
                };
                try {
                    c.takePicture(shutter, null, null, cb);
                } catch (RuntimeException e) {
                    e.printStackTrace();

                    if (mRR != null) {
                        Bundle b = new Bundle();
                        b.putString("extra_message_detail", e.getMessage());
                        // A capture failure reports 274 with the exception message.
                        mRR.send(274, b);
                    }
                }
            }
        } else {
            super.takePicture(jpegCB);
        }
    }

    @Override
    public void setFrameRate(int newFrameRate) {
        super.setFrameRate(newFrameRate);
        // A rate of 0 falls back to 20 fps, giving 50 ms; 25 fps gives 40.
        mTimePerFrame = 1000 / (mFrameRate == 0 ? 20 : mFrameRate);
        if (mMediaCodec == null) {
            if (newFrameRate == -1) {
                return;
            }
        } else if (newFrameRate == -1) {
            return;
        }
    }

    @Override
    public void setBitRate(int newBitRate) {
        super.setBitRate(newBitRate);
        if (mMediaCodec == null) {
            if (newBitRate == -1) {
                return;
            }
        } else if (newBitRate == -1) {
            return;
        } else {
            Bundle para = new Bundle();
        }
    }

    /**
     * Created once, with post-rotation dimensions and the bitrate in kbps, e.g. 500000 becomes
     * 500. An existing encoder is kept unchanged.
     */
    private void initSWEncoder() {
        if (mEncoder == null) {
            mEncoder = new TSVideoEncoder();
            int rotateDegree = getAdaptedRotateDegree();
            int[] size = new int[]{mSize[0], mSize[1]};
            if (rotateDegree % 180 != 0) {
                size[0] = mSize[1];
                size[1] = mSize[0];
            }
            mEncoder.create(size[0], size[1], mBitRate / 1000);
        }
    }

    @TargetApi(16)
    private static CodecInfo selectCodec(Context context, String mimeType) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String codecinfo = pref.getString(mimeType, null);
        CodecInfo ret = null;
        if (codecinfo == null) {
            ArrayList<CodecInfo> codecInfos = new ArrayList<CodecInfo>();
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                if (!codecMatch(mimeType, codecInfo)) {
                    continue;
                }
                String codecName = codecInfo.getName();
                int colorFormat = getColorFormat(codecInfo);
                if (colorFormat != 0) {
                    CodecInfo info = new CodecInfo();
                    info.mName = codecName;
                    info.mColorFormat = colorFormat;
                    info.mWeight = 1;
                    codecInfos.add(info);
                    break; // use the first suitable encoder
                }
            }


            if (codecInfos.isEmpty()) {
                ret = null;
            } else {
                try {
                    JSONArray array = new JSONArray();
                    for (CodecInfo info : codecInfos) {
                        JSONObject obj = new JSONObject();
                        obj.put("NAME", info.mName);
                        obj.put("COLOR_FORMAT", info.mColorFormat);
                        array.put(obj);
                    }
                    String value = array.toString();
                    pref.edit().putString(mimeType, value).commit();
                    Log.w(TAG, String.format("initcodec Infos,value:\r\n%s", value));

                    Map<String, String> event = new HashMap<String, String>();
                    event.put("CODEC", value);
                    event.put("MODEL", Build.MODEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ret = codecInfos.get(0);
            }
        } else {
            CodecInfo info = null;
            try {
                JSONArray array = new JSONArray(codecinfo);
                JSONObject obj = array.getJSONObject(0);
                info = new CodecInfo();
                info.mName = obj.getString("NAME");
                info.mColorFormat = obj.getInt("COLOR_FORMAT");
                ret = info;
            } catch (JSONException e) {
                e.printStackTrace();
                // Putting null removes the key, so the recursive call takes the scanning branch.
                pref.edit().putString(mimeType, null).commit();
                ret = selectCodec(context, mimeType); //下次调用，重新获取。
            }
        }
        return ret;
    }

    @TargetApi(16)
    private static boolean codecMatch(String mimeType, MediaCodecInfo codecInfo) {
        boolean match = false;
        String[] types = codecInfo.getSupportedTypes();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                match = true;
                break;
            }
        }

        return match;
    }

    @TargetApi(16)
    private static int getColorFormat(MediaCodecInfo codecInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO_AVC);
        int[] cf = new int[capabilities.colorFormats.length];
        System.arraycopy(capabilities.colorFormats, 0, cf, 0, cf.length);
        for (int i = 0; i < cf.length - 1; ++i) {
            for (int j = i + 1; j < cf.length; ++j) {
                if (cf[j] < cf[i]) {
                    int t = cf[j];
                    cf[j] = cf[i];
                    cf[i] = t;
                }
            }
        }
        int colorFormat = 0;
        for (int i = 0; i < cf.length; ++i) {
            colorFormat = cf[i];
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    return colorFormat;
            }
            Log.i(TAG, "Skipping unsupported color format " + colorFormat);
            colorFormat = 0;
        }
        return colorFormat;
    }

    @TargetApi(16)
    protected void tryInitHWEncoder() throws IOException {
        // Does nothing if a codec already exists. Otherwise it configures an AVC encoder with the
        // post-rotation size, the chosen color format and frame rate 15, starts it, and only then
        // publishes it in mMediaCodec. Failure to find a usable codec throws IOException.
        if (mMediaCodec == null) {
            CodecInfo info = null;
            try {
                info = selectCodec(mContext, MIME_TYPE_VIDEO_AVC);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (info == null) {
                throw new IOException("初始化编码库失败，未找到编码库...");
            }
            // A codec with this name is refused, raising IOException as a missing codec does.
            if (info.mName.equals(MX2_AVC_ENCODER)) {
                throw new IOException("初始化编码库失败...");
            }
            MediaCodec mediaCodec = MediaCodec.createByCodecName(info.mName);
            int rotateDegree = getAdaptedRotateDegree();
            boolean swapSize = rotateDegree % 180 != 0;
            int w = swapSize ? mSize[1] : mSize[0];
            int h = swapSize ? mSize[0] : mSize[1];
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO_AVC, w, h);
            int bitrate = 1500000;

            String lowcased = info.mName.toLowerCase();
            // Codecs whose names start with these prefixes get 1 * 256 * 1500 = 384000 bps instead
            // of 1500000.
            if (lowcased.startsWith("OMX.k3.".toLowerCase()) || lowcased.startsWith("OMX.SEC.".toLowerCase())) {
                bitrate = (int) (1 * 256 * 1500);
            }
            int framerate = 30;
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            Log.i(TAG, String.format("final framerate bitrate:%d,%d", framerate, bitrate));

            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, info.mColorFormat);
            // On API 19+, where requestKeyFrame can ask the codec for sync frames directly, the
            // interval is 50 seconds; below that it is 1 second.
            if (Build.VERSION.SDK_INT >= 19) {
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 50); // every x sec
            } else {
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // every 1 sec
            }
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            mMediaCodec = mediaCodec;
            mColorFormat = info.mColorFormat;
        }
    }

    @TargetApi(9)
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        int[] maxFps = new int[]{0, 0};
        String supportedFpsRangesStr = "Supported frame rates: ";
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
        for (final Iterator<int[]> it = supportedFpsRanges.iterator(); it.hasNext(); ) {
            final int[] interval = it.next();
            supportedFpsRangesStr += interval[0] / 1000 + "-" + interval[1] / 1000 + "fps" + (it.hasNext() ? ", " : "");
            if (interval[1] > maxFps[1] || (interval[0] > maxFps[0] && interval[1] == maxFps[1])) {
                maxFps = interval;
            }
        }
        Log.v(TAG, supportedFpsRangesStr);
        return maxFps;
    }


    /**
     * Snaps size in place to the supported preview size nearest in width only, with the first one
     * winning ties, and takes that size's height. E.g. 700x500 with 640x480 and 800x600 available
     * gives 640x480 and returns true. Returns false when the request already matched.
     */
    public static boolean determineClosestSupportedResolution(Camera.Parameters parameters, int[] size) {
        int minDist = Integer.MAX_VALUE;
        int width = 0;
        int height = 0;
        String supportedSizesStr = "Supported resolutions: ";
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        for (final Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); ) {
            final Camera.Size s = it.next();
            supportedSizesStr += s.width + "x" + s.height + (it.hasNext() ? ", " : "");
            final int dist = Math.abs(size[0] - s.width);
            if (dist < minDist) {
                minDist = dist;
                width = s.width;
                height = s.height;
            }
        }
        Log.v(TAG, supportedSizesStr);
        boolean ret = false;
        if (size[0] != width || size[1] != height) {
            Log.v(TAG, "Resolution modified: " + size[0] + "x" + size[1] + "->" + width + "x" + height);
            size[0] = width;
            size[1] = height;
            ret = true;
        }
        return ret;
    }

    /**
     * Same width-only snapping as the preview variant, applied to the supported picture sizes.
     */
    public static boolean determineClosestSupportedPictureResolution(Camera.Parameters parameters, int[] size) {
        int minDist = Integer.MAX_VALUE;
        int width = 0;
        int height = 0;
        String supportedSizesStr = "Supported resolutions: ";
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        for (final Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); ) {
            final Camera.Size s = it.next();
            supportedSizesStr += s.width + "x" + s.height + (it.hasNext() ? ", " : "");
            final int dist = Math.abs(size[0] - s.width);
            if (dist < minDist) {
                minDist = dist;
                width = s.width;
                height = s.height;
            }
        }
        Log.v(TAG, supportedSizesStr);
        boolean ret = false;
        if (size[0] != width || size[1] != height) {
            Log.v(TAG, "Resolution modified: " + size[0] + "x" + size[1] + "->" + width + "x" + height);
            size[0] = width;
            size[1] = height;
            ret = true;
        }
        return ret;
    }

}
