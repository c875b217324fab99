package com.melraro.va.app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.SurfaceView;

import com.melraro.log.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * The thread that owns a camera. Its public commands post messages to mHandler, so that all camera
 * work runs on this thread: 1 open (arg1 camera id, obj VideoParam), 6 encoder, 2 preview, -2 stop
 * preview, 7 release encoder, -1 release camera, 4 feed a buffer, 8 parameters, 12 picture, 15
 * begin the frame loop.
 */
public class CameraThread extends HandlerThread {
    private static final String TAG = "CameraThread";

    protected Camera mCamera;
    protected int mCameraId;
    protected int[] mSize = {640, 480};
    protected int[] mTakePictureSize = {640, 480};
    protected int mJpegQuality = 80;
    protected int mFrameRate = 20;
    protected int mBitRate = 500 * 1000;
    protected int mKeyFrmCount;
    protected ResultReceiver mRR;
    protected ResultReceiver mRecordResultRR;
    protected Handler mHandler;
    protected SurfaceView mSurfaceView;
    protected int mScreenRotation;
    protected int mDisplayOrientationDegree;
    protected int mFrameRotateDegree = -1;
    protected int mFrameCount;
    protected boolean mIsWaitingKeyFrm;
    protected boolean mFirstKeyfrmFethced;
    protected volatile TakeShotCallback mTakeShotCallback;
    protected Camera.AutoFocusCallback mAutoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.i(TAG, "auto focus: " + success);
        }
    };

    public CameraThread(String name, int priority) {
        super(name, priority);
    }

    public void startThread(ResultReceiver rr) {
        mRR = rr;
        start();
        getLooper();
        initHandler();
    }

    protected void initHandler() {
        mHandler = new NoLeakHandler(this);
    }

    public void stopThread() {
        quitSafely();
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void startCamera(SurfaceView surfaceView, int cameraId, VideoParam param) {
        mSurfaceView = surfaceView;
        mHandler.obtainMessage(1, cameraId, 0, param).sendToTarget();
        mHandler.sendEmptyMessage(6);
        mHandler.sendEmptyMessage(2);
    }

    public void stopCamera() {
        mHandler.sendEmptyMessage(-2);
        mHandler.sendEmptyMessage(7);
        mHandler.sendEmptyMessage(-1);
    }

    /**
     * Moves to the next camera; a running frame loop, which the encoder's release ends, begins
     * again on the new one.
     */
    public void switchCamera() {
        boolean streaming = isStreaming();
        stopCamera();
        startCamera(mSurfaceView, (mCameraId + 1) % Camera.getNumberOfCameras(), null);
        if (streaming) {
            mHandler.sendEmptyMessage(15);
        }
    }

    /**
     * A plain camera thread has no frame loop.
     */
    public boolean isStreaming() {
        return false;
    }

    public void takePicture(Camera.PictureCallback jpegCB) {
        mHandler.obtainMessage(12, jpegCB).sendToTarget();
    }

    public void setCameraParameters(Camera.Parameters parameters) {
        mHandler.obtainMessage(8, parameters).sendToTarget();
    }

    /**
     * The next preview frame goes to the callback as a bitmap.
     */
    public void takeOneShot(TakeShotCallback callback) {
        mTakeShotCallback = callback;
    }

    public void tryFeedCamera() {
        tryFeedCamera(0);
    }

    public void tryFeedCamera(long delay) {
        if (delay > 0) {
            mHandler.sendEmptyMessageDelayed(4, delay);
        } else {
            mHandler.sendEmptyMessage(4);
        }
    }

    public void reportError(int code, Bundle bundle) {
        ResultReceiver rr = mRR;
        if (rr != null) {
            rr.send(code, bundle);
        }
    }

    public void setVideoParam(VideoParam param) {
        if (param.width > 0 && param.height > 0) {
            mSize = new int[]{param.width, param.height};
        }
        if (param.pictureWidth > 0 && param.pictureHeight > 0) {
            mTakePictureSize = new int[]{param.pictureWidth, param.pictureHeight};
        }
        if (param.jpegQuality > 0) {
            mJpegQuality = param.jpegQuality;
        }
        if (param.screenRotation != -1) {
            mScreenRotation = param.screenRotation;
        }
        setFrameRate(param.frameRate);
        setBitRate(param.bitRate);
    }

    /**
     * -1 keeps the current rate.
     */
    public void setFrameRate(int newFrameRate) {
        if (newFrameRate != -1) {
            mFrameRate = newFrameRate;
        }
    }

    /**
     * -1 keeps the current rate.
     */
    public void setBitRate(int newBitRate) {
        if (newBitRate != -1) {
            mBitRate = newBitRate;
        }
    }

    /**
     * The NV21 frame, or with yv12 the YV12 frame, as a bitmap, through a JPEG of the given quality.
     */
    public static Bitmap nv21ToBitmap(byte[] data, int width, int height, int quality, boolean yv12) {
        int[] argb = new int[width * height];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NV21 has V U pairs after Y; YV12 has a V plane, then a U plane, at half width
                int c = chroma + (yv12 ? (y >> 1) * (width >> 1) + (x >> 1) : (y >> 1) * width + (x & ~1));
                int l = data[y * width + x] & 0xff;
                int v = (data[c] & 0xff) - 128;
                int u = (data[yv12 ? c + chroma / 4 : c + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clip(l + (1436 * v >> 10)) << 16
                        | clip(l - ((352 * u + 731 * v) >> 10)) << 8 | clip(l + (1815 * u >> 10));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    protected Camera openCameraOf(int id) {
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_message_detail", e.getMessage());
            reportError(PreviewThread.RESULT_CONNECT_CAMERA_ERROR, bundle);
            return null;
        }
    }

    /**
     * A Handler on the camera thread's looper that holds the thread weakly.
     */
    public static class NoLeakHandler extends Handler {
        protected final WeakReference<CameraThread> mRef;

        public NoLeakHandler(CameraThread thread) {
            super(thread.getLooper());
            mRef = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
