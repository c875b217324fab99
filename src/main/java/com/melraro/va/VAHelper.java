/*
 * Runs one media session per VABundle: a start method builds the bundle and adds it to a shared
 * static list, the caller then calls nextStep repeatedly, and stop ends the session. nextStep
 * walks a state machine: it requests stream details and a token, creates the DTC data channel,
 * waits for it to connect, and then reads and/or writes frames on every later call. doRead fills
 * pooled ByteBuffers with received frames. Video goes to a MediaCodec or to a software decoder
 * thread, audio goes to a playback thread, and GPS data goes to the ResultReceiver; recorded and
 * played buffers return to the pool. For talk and call sessions a producer thread records and
 * encodes microphone audio into a send queue, and doWrite drains that queue. The mThreads map is
 * shared state: a worker keeps running only while it is still listed there, and stop clears it and
 * joins the workers before releasing the codec, the channel and the queues.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.VideoDecoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings({"deprecation", "PointlessBooleanExpression"})
public class VAHelper {
    // Number of header bytes at the start of every frame buffer. Audio payload starts here; video
    // payload starts 28 bytes later, at offset 40. The audio producer fills exactly these 12
    // bytes: two ints, two single bytes and a short.
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;
    // default video delay in microseconds
    private static final int DEFAULT_DELAY_VALUE = 100000;
    // Audio buffers are allocated at twice this size (2048 bytes), both by doRead for non-video
    // resources and by the audio producer when the pool is empty.
    private static final int ENC_DATA_LEN = 1024;
    // Value 1. It is the default of mAudioEncFlag, and doWrite and the producer also compare
    // mAudioEnableFlag against it: talk audio is encoded and sent only when the enable flag is
    // exactly 1 or greater than 2.
    private static final int AUDIO_FRAMEALG_ADPCM = 1;
    private static final int AUDIO_FRAMEALG_AMR = 5;

    // Resource types passed as mRes to start. RES_IV stores the render object in mRender1 as the
    // video target. RES_IA stores it in mRender2, where it is treated as the AudioTrack.
    public static final String RES_IA = "IA";
    public static final String RES_OA = "OA";
    public static final String RES_IV = "IV";
    public static final String RES_GPS = "GPS";
    // Bundle key under which doRead puts the parsed GPS parcel it sends with ERROR_GPS_GOTTEN.
    public static final String KEY_GPS_DATA_INFO = "key_gps_data_info";

    // Scale modes handed to TSRenderView.setScaleMode. setBundleParams defaults to
    // SCALE_MODE_FIX_HEIGHT, and the stored-file start method pushes any mode other than
    // SCALE_MODE_FIX_WIDTH to the view.
    public static final byte SCALE_MODE_FIX_WIDTH = 0;
    public static final byte SCALE_MODE_FIX_HEIGHT = 1;
    public static final byte SCALE_MODE_FILL_WINDOW = 2;

    // With STREAM_TYPE_TRANSCODE on a platform channel, nextStep calls startTranscodeStream; a
    // realtime stream, or any stream on a non-platform channel, uses startStream.
    public static final byte STREAM_TYPE_REALTIME = 0;
    public static final byte STREAM_TYPE_TRANSCODE = 1;

    // Values of bundle.mState. nextStep adds one to mState after each successful step, so the
    // values must stay consecutive.
    public static final int STEP_BEGIN = 0;

    public static final int STEP_TOKEN_GOTTEN = 1;
    /**
     * create dtc
     */
    public static final int STEP_DTC_CREATED = 2;
    /**
     * dtc established
     */
    public static final int STEP_DTC_ESTABLISHED = 3;
    /**
     * the first key frame(mediacodec config data) has been gotten
     */
    public static final int STEP_KEY_FRAME_GOTTEN = 4;
    // STEP_EOS and STEP_KEY_REND_BEGIN share the value 4 with STEP_KEY_FRAME_GOTTEN, so a test
    // against any one of them matches all three.
    public static final int STEP_EOS = 4;

    public static final int STEP_KEY_REND_BEGIN = 4;
    // Result codes sent through the bundle's ResultReceiver. Several of them equal 0:
    // ERROR_SUCCESS is sent when the producer starts recording, and ERROR_GPS_GOTTEN goes both
    // with GPS data and, from the audio consumer, when playback starts. Receivers therefore tell
    // these cases apart by their extras.
    public static final int ERROR_SUCCESS = 0;

    public static final int ERROR_GPS_GOTTEN = 0;
    public static final int ERROR_START_RECORDING = 1;

    public static final int ERROR_START_AUDIO_TRACK = 2;
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;
    public static final int ERROR_AUDIO_ENERGY_ZERO = 6;
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;
    public static final int ERROR_VIDEO_DISPLAYED = 9;
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
    public static final int ERROR_UNKONW_DECODER = 12;
    // Unlike the codes above, this one is returned by doRead (and so by nextStep) when a video
    // frame after the first key frame reports different dimensions.
    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;

    /**
     * the least frame interval in microseconds (30 fps).
     */
    public static final long LEAST_FRAME_INTERVAL = 33333L;
    // Extra keys: the associated-audio flag goes with the audio start message for video resources,
    // the picture path goes with ERRRO_TAKE_PICTURE_DONE, and the crash text goes with the two
    // video error codes.
    public static final String EXTRA_IS_ASSOCIATED_AUDIO = "extra-is-associated-audio";
    public static final String EXTRA_PICTURE_PATH = "extra-picture-path";
    public static final String EXTRA_CRASH_MSG_DETAIL = "extra-crash-msg";
    private static final String TAG = "VAHelper";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Used for debugging purpose
     */
    private static final boolean VERBOSE = true;
    // Keys in bundle.mThreads. doRead looks up the consumers with the literals 0 and 1, which must
    // stay equal to the two consumer keys.
    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;
    // Every bundle between its start call and stop. Guarded by its own monitor. startRecord and
    // start search it for bundles with the same puid and resource index so they can share an
    // Mp4Recorder.
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<>();

    // Audio counts as enabled at flag 2 or more. The audio consumer decodes and plays only in that
    // case.
    public static boolean isAudioEnabled(VABundle bundle) {
        return bundle.mAudioEnableFlag >= 2;
    }

    // Only sets a flag. The next doWrite on the thread running nextStep clears it and sends an
    // empty frame instead of a queued one.
    public static void postEmptyPackage(VABundle bundle) {
        bundle.mPostEmptyPackage = true;
    }

    // Reports at most once per bundle. mRR is cleared before sending, so every later message for
    // this bundle, including normal results, is dropped. Nothing is sent when the throwable
    // carries no stack trace. The code is chosen by whether the top frame lies in MediaCodec.
    public static void reportVideoError(VABundle bundle, Throwable e) {
        ResultReceiver rr = bundle.mRR;
        if (rr != null) {
            bundle.mRR = null;
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null && elements.length > 0) {
                StackTraceElement element = elements[0];
                StringBuffer sb = new StringBuffer();
                printStackTrace(e, sb, "");
                e.printStackTrace();
                Bundle bd = new Bundle();
                bd.putString(EXTRA_CRASH_MSG_DETAIL, sb.toString());
                if (MediaCodec.class.getName().equals(element.getClassName())) {
                    rr.send(ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR, bd);
                } else {
                    rr.send(ERROR_PLAY_VIDEO_UNKNOWN_ERROR, bd);
                }
            }
        }
    }

    // Writes the throwable's string and then one line per stack element, each prefixed with tab
    // and "\tat ", into err. An IOException from the Appendable is printed and swallowed.
    private static void printStackTrace(Throwable e, Appendable err, String tab) {
        try {
            err.append(String.valueOf(e)).append("\n");
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                int duplicates = 0;
                for (int i = 0; i < trace.length - duplicates; i++) {
                    err.append(tab).append("\tat ").append(trace[i].toString()).append("\n");
                }
                if (duplicates > 0) {
                    err.append(tab).append("\t... ").append(Integer.toString(duplicates))
                            .append(" more\n");
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    // Plain cast of mRender1: any non-null render that is not a TSRenderView throws
    // ClassCastException here.
    private static TSRenderView getSurface(VABundle bundle) {
        return (TSRenderView) bundle.mRender1;
    }

    // mRender2 holds either the AudioTrack passed to start for RES_IA or the one the audio
    // consumer creates, and it is null again once that consumer exits.
    private static AudioTrack getAudioTrack(VABundle bundle) {
        return (AudioTrack) bundle.mRender2;
    }

    /**
     * Starts decode stream
     *
     * @param surface    surface/AudioTrack.
     * @param tokenGen   the puid
     * @param mRes       the resource id {@link #RES_IV} to view record stream,
     *                   {@link #RES_IA} to audio channel
     * @param mRes_index the resource index
     * @param mc         the mc handle
     * @param param      the stream params, maybe null
     * @return a VABundle
     */
    public static VABundle start(Context context, Object surface, String tokenGen, String mRes,
                                 int mRes_index, TSChannel mc, StreamParam param) {

        // The bundle is filled here but nothing runs yet: the caller drives it through nextStep.
        // The application context is kept for the audio consumer's AudioManager and the media
        // scanner, and stop sets it to null.
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        // Any other resource type, such as RES_GPS, leaves both render slots null, so doRead
        // treats the stream as audio-sized and only reports GPS frames.
        if (mRes.equals(RES_IV)) {
            bundle.mRender1 = surface;
        } else if (mRes.equals(RES_IA)) {
            bundle.mRender2 = surface;
        }
        bundle.mChannel = mc;
        bundle.mPuid = tokenGen;
        bundle.mResType = mRes;
        bundle.mResIdx = mRes_index;
        if (param != null) {
            setBundleParams(bundle, param);
        }
        // For a SurfaceView target, each size change recomputes mMatrix, but only while no
        // MediaCodec is in use. Both axes are scaled by surface width over video width: a
        // 1080-pixel surface and a 720-pixel video give 1.5.
        if (surface instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) surface;
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Surface callbacks run on the UI thread; locking the bundle puts this update
                    // under the same monitor that the worker threads use.
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float zoomx = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(zoomx, zoomx);
                            bundle.mMatrix = matrix;
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            sv.getHolder().addCallback(bundle.mSurfaceCallback);
        }

        // If another live bundle for the same puid and resource index is already recording, this
        // bundle pumps its frames into the same recorder. tokenGen must be non-null, since equals
        // is called on it.
        synchronized (sRendingBundles) {
            Iterator<VABundle> iterator = sRendingBundles.iterator();
            while (iterator.hasNext()) {
                final VABundle bdl = iterator.next();
                if (tokenGen.equals(bdl.mPuid) && mRes_index == bdl.mResIdx
                        && bdl.mMp4 != null) {
                    bundle.mMp4 = bdl.mMp4;
                }
            }
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    // Playback of a stored file. The surface always goes to mRender1, and a non-null mSfi later
    // makes nextStep use the file calls and makes doRead allocate video-sized buffers. With no
    // puid, this bundle never joins another bundle's recording.
    public static VABundle start(Context context, Object surface, StoredFileInfo sfi, TSChannel mc,
                                 StreamParam param) {

        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mRender1 = surface;
        bundle.mChannel = mc;
        bundle.mSfi = sfi;
        if (param != null) {
            setBundleParams(bundle, param);
        }
        if (surface instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) surface;
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float zoomx = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(zoomx, zoomx);
                            bundle.mMatrix = matrix;
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            sv.getHolder().addCallback(bundle.mSurfaceCallback);
        }
        // The view starts in its own mode, so only a non-default mode is pushed, and only to a
        // TSRenderView.
        if (bundle.mScaleMode != SCALE_MODE_FIX_WIDTH && surface instanceof TSRenderView) {
            TSRenderView renderView = (TSRenderView) surface;
            renderView.setScaleMode(bundle.mScaleMode);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    // mTalk 2 makes nextStep request a talk session and later run doReadWrite, which both sends
    // microphone audio and receives frames.
    public static VABundle startTalk(Context context, String tokenGen, String mRes,
                                     int mRes_index, TSChannel mc, StreamParam param) {
        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = tokenGen;
        bundle.mResType = mRes;
        bundle.mResIdx = mRes_index;
        bundle.mTalk = 2;
        if (param != null) {
            setBundleParams(bundle, param);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    // mTalk 1 makes nextStep request a call session and later run doWrite only, so nothing is
    // received or played.
    public static VABundle startCall(Context context, String tokenGen, String mRes,
                                     int mRes_index, TSChannel mc, StreamParam param) {
        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = tokenGen;
        bundle.mResType = mRes;
        bundle.mResIdx = mRes_index;
        bundle.mTalk = 1;
        if (param != null) {
            setBundleParams(bundle, param);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    // Copies stream options into the bundle, using the defaults shown for missing numeric and
    // boolean keys. The scale key is spelled "scall-mode" and must be given that way. The
    // hardware-decode flag is the inverse of "forbid-hw-on-video".
    public static void setBundleParams(VABundle bundle, StreamParam param) {
        bundle.mRTFixTimeUs = param.getInteger("video-fixed-time", 0);
        bundle.mScaleMode = (byte) param.getInteger("scall-mode",
                SCALE_MODE_FIX_HEIGHT);
        bundle.mStreamType = (byte) param.getInteger("stream-type",
                STREAM_TYPE_REALTIME);
        bundle.mStreamId = (byte) param.getInteger("stream-id", 0);
        bundle.mFixedIP = param.getString("fixed-address");
        bundle.mFixedPort = param.getInteger("fixed-port", 0);
        bundle.mAudioEnableFlag = param.getInteger("audio-enable", 2);
        bundle.mVideoDelayTimeUS = param.getInteger("video-delay", DEFAULT_DELAY_VALUE);
        bundle.mStartStreamPullMode = param.getBoolean("start-stream-pull-mode", false);
        // The default is the bundle's current value, 10000 ms unless it was changed earlier.
        bundle.mDTCConnectTimeOutMills = param.getLong("dtc-connect-timeout", bundle.mDTCConnectTimeOutMills);
        bundle.mPushBlankBuffersOnStop = param.getBoolean("push-blank-buffers-on-stop", false);
        bundle.mPrivatePassword = param.getString("private-password");
        bundle.mFixedToken = param.getString("fixed-token");
        bundle.mRR = (ResultReceiver) param.getParcelable("result-receiver");
        bundle.mHWDecode = !param.getBoolean("forbid-hw-on-video", false);
        bundle.mIgnoreEnergy = param.getBoolean("ignore_energy", true);
        bundle.mAPM = (QXAPM) param.getParcelable("key-parcel-apm");
    }

    /**
     * begin record stream to file
     *
     * @param vaBundle
     * @param strFileName the mp4 file path.
     * @return error code
     */
    public static int startRecord(VABundle vaBundle, String strFileName) {
        // Opens the file first; a non-zero result is returned and the bundle is left untouched. On
        // success this bundle owns the recorder, every other live bundle with the same puid and
        // index that has no recorder shares it, and a key frame is requested from the channel.
        Mp4Recorder mp4 = new Mp4Recorder();
        int NRet = mp4.open(strFileName);
        if (NRet == 0) {
            vaBundle.mMp4 = mp4;
            mp4.setOwner(vaBundle);
            synchronized (sRendingBundles) {
                Iterator<VABundle> iterator = sRendingBundles.iterator();
                while (iterator.hasNext()) {
                    final VABundle bundle = iterator.next();
                    if (bundle != vaBundle) {
                        String peerID = vaBundle.mPuid;
                        // A bundle with no puid, such as a stored-file bundle, shares its recorder
                        // with nobody.
                        if (peerID != null && peerID.equals(bundle.mPuid)
                                && vaBundle.mResIdx == bundle.mResIdx && bundle.mMp4 == null) {
                            bundle.mMp4 = mp4;
                        }
                    }
                }
            }
            TSChannel mc = vaBundle.mChannel;
            if (mc != null) {
                requestIFrame(mc, new MCHelper.ResInfo(vaBundle.mPuid, vaBundle.mResType,
                                vaBundle.mResIdx),
                        vaBundle.mStreamId);
            }
        }
        return NRet;
    }

    public static void setOnProgressChangedListener(VABundle bundle,
                                                    OnProgressChangedListener listener) {
        bundle.mProgressChangedListener = listener;
    }

    // Detaches the recorder from this bundle. Only the owner closes it and clears it from every
    // bundle in the list; a sharer calling this only drops its own reference. Locks are taken in
    // the order bundle, then list.
    public static void stopRecord(VABundle vaBundle) {
        synchronized (vaBundle) {
            Mp4Recorder mp4 = vaBundle.mMp4;
            if (mp4 != null) {
                vaBundle.mMp4 = null;
                if (mp4.getOwner() == vaBundle) {
                    mp4.close();
                    mp4.setOwner(null);
                    synchronized (sRendingBundles) {
                        Iterator<VABundle> iterator = sRendingBundles.iterator();
                        while (iterator.hasNext()) {
                            final VABundle bundle = iterator.next();
                            if (bundle.mMp4 == mp4) {
                                bundle.mMp4 = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param bundle
     * @param path   the full file path includes suffix name('.jpg')
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void postSnap(VABundle bundle, String path) {
        // Does nothing while an earlier snapshot is still pending. A TextureView with a known
        // video size is copied straight into a bitmap and saved, and only on success is
        // ERRRO_TAKE_PICTURE_DONE sent. Otherwise the path is stored and a key frame is requested;
        // doRead then passes that key frame to hwSnapshot when a MediaCodec is in use.
        if (!TextUtils.isEmpty(bundle.mSnapPath)) {
            Log.w(TAG, String.format("old snapshot path is not null:%s", bundle.mSnapPath));
            return;
        }
        if (bundle.mRender1 != null) {
            // An OutOfMemoryError from the bitmap or an IllegalStateException from getBitmap falls
            // through to the deferred path below instead of returning.
            if (bundle.mRender1 instanceof TextureView && bundle.mVideoWidth > 0
                    && bundle.mVideoHeight > 0) {
                TextureView tv = (TextureView) bundle.mRender1;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight,
                            Bitmap.Config.ARGB_8888);
                    tv.getBitmap(bitmap);
                    boolean saved = saveBitmapInFile(bundle, path, bitmap);
                    bitmap.recycle();
                    ResultReceiver rr = bundle.mRR;
                    if (rr != null && saved) {
                        Bundle data = new Bundle();
                        data.putString(EXTRA_PICTURE_PATH, path);
                        rr.send(ERRRO_TAKE_PICTURE_DONE, data);
                    }
                    return;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.println(e);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.println(e);
                }

            }
            // Setting the path also blocks further postSnap calls until hwSnapshot clears it.
            bundle.mSnapPath = path;
            TSChannel mc = bundle.mChannel;
            if (mc != null) {
                requestIFrame(mc, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx),
                        bundle.mStreamId);
            }
        }
    }

    /**
     * enable audio play
     *
     * @param bundle
     * @param flag   the audio enable flag; a value of 2 or more plays the audio.
     */
    public static void enableAudio(VABundle bundle, int flag) {
        // Stores the flag read by the audio consumer, doWrite and the producer. If a track exists,
        // it also resumes a paused track, flushing queued data before play, or pauses a playing
        // one. Before the consumer creates its track only the flag changes.
        bundle.mAudioEnableFlag = flag;
        AudioTrack audioTrack = getAudioTrack(bundle);
        if (audioTrack != null) {
            if (flag >= 2) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.flush();
                    audioTrack.play();
                }
            } else {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.pause();
                }
            }
        }
    }

    // A worker keeps running only while it is still a value in mThreads. stop clears the map under
    // the same lock, which ends every loop that checks this.
    private static boolean shouldConsumerContinue(VABundle bundle) {
        synchronized (bundle) {
            return bundle.mThreads.indexOfValue(Thread.currentThread()) != -1;
        }
    }

    /**
     * stop the stream and wait for its worker threads to quit.
     *
     * @param bundle
     * @throws InterruptedException
     */
    public static void stop(VABundle bundle) throws InterruptedException {
        // Must not be called from one of the bundle's own worker threads, because joining the
        // current thread never returns. Workers are stopped first, then the codec and channel are
        // released, the fields are reset to their defaults, the bundle leaves the list, and
        // recording stops.
        Log.i(TAG, String.format("stop stream : %s", bundle.mResType));
        ArrayList<Thread> listThreads = new ArrayList<>();
        // Copying and clearing under the lock makes every worker's shouldConsumerContinue check
        // fail from this point on.
        synchronized (bundle) {
            /**
             * because the consumer thread may use bundle.mFrameCache, we must clear consumer thread first
             */
            for (int i = 0; i < bundle.mThreads.size(); i++) {
                listThreads.add(bundle.mThreads.valueAt(i));
            }
            bundle.mThreads.clear();
        }
        // The interrupt breaks blocking take, poll, sleep and wait calls in the workers. The join
        // is retried when this thread is interrupted, so the codec and DTC below are never
        // released while a worker may still use them.
        for (Thread t : listThreads) {
            if (t != null) {
                t.interrupt();
                while (true) {
                    try {
                        t.join();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Released only after the consumer has been joined, because that thread dequeues output
        // buffers from this codec.
        if (bundle.mMediaCodec != null) {
            releaseCodec((MediaCodec) bundle.mMediaCodec);
            bundle.mMediaCodec = null;
        }
        if (bundle.mDTC != null) {
            bundle.mDTC.close();
            bundle.mDTC = null;
        }

        if (bundle.mFrameCache != null) {
            bundle.mFrameCache.clear();
            bundle.mFrameCache = null;
        }
        if (bundle.mVideoFrameQueue != null) {
            bundle.mVideoFrameQueue.clear();
            bundle.mVideoFrameQueue = null;
        }
        if (bundle.mAudioFrameQueue != null) {
            bundle.mAudioFrameQueue.clear();
            bundle.mAudioFrameQueue = null;
        }
        bundle.mPuid = null;
        bundle.mResType = null;
        bundle.mFrameInfo = null;
        bundle.mContext = null;
        // The callback is reached through mRender1, so it has to be removed before mRender1 is
        // cleared below.
        if (bundle.mRender1 instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) bundle.mRender1;
            sv.getHolder().removeCallback(bundle.mSurfaceCallback);
            bundle.mSurfaceCallback = null;
        }

        bundle.mRender1 = null;
        bundle.mRender2 = null;

        // Resets state to STEP_BEGIN and the other fields to their initial values;
        // mVideoDelayTimeUS is set to 0 rather than to its initial value.
        bundle.mState = 0;
        bundle.mIP = null;
        bundle.mToken = null;
        bundle.mCurrentFrameNO = -1;
        bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        bundle.mEndFlagReceived = false;
        bundle.mTalk = 0;
        bundle.mAudioEnableFlag = 2;
        bundle.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;

        bundle.mVideoWidth = bundle.mVideoHeight = 0;

        bundle.mMatrix = null;
        bundle.mDecoder = null;
        bundle.mLastQueuedTimeUs = 0;
        bundle.mRTFixTimeUs = 0;
        bundle.mLastProgressChange = -1;
        bundle.mTimeStampOffset = -1;
        bundle.mProgressChangedListener = null;
        bundle.mVideoDelayTimeUS = 0;

        synchronized (sRendingBundles) {
            if (!sRendingBundles.remove(bundle)) {
                Log.println(String.format("bundle not successfully removed!"));
            }
        }
        // Runs after the bundle has left the list, while mMp4 is still set, so an owning bundle
        // still closes the file and clears it from the remaining bundles.
        stopRecord(bundle);
    }

    /**
     * move to next step before step over.
     *
     * @param bundle
     * @return error code
     * @throws InterruptedException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws TimeoutException
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStep(VABundle bundle) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException, TimeoutException {
        // Each call performs at most one step and returns 0 or a channel or helper error code;
        // mState advances only on success, so the caller keeps calling, retrying after a failure.
        // The order is: request stream and token, create the DTC, poll for connection (allocating
        // queues and the codec), then read and/or write on every later call.
        int NRet = 0;
        switch (bundle.mState) {
            case STEP_BEGIN:
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();
                si.mInPrivatePassword = bundle.mPrivatePassword;
                if (bundle.mSfi != null) {
                    // A cloud file needs two tokens: Token1 is used for the file request, and
                    // Token2 then becomes the data channel token. Pull mode is forced off for this
                    // case.
                    if (bundle.mSfi.mInCloud) {
                        bundle.mStartStreamPullMode = false;
                        Bundle bd = new Bundle();
                        NRet = MCHelper.requestTokenPair(bundle.mChannel, bd);
                        if (NRet == 0) {
                            si.mIP = bd.getString("IP");
                            si.mPort = bd.getInt("Port");
                            si.mToken = bd.getString("Token1");
                            NRet = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, si, false);
                            if (NRet == 0) {
                                si.mToken = bd.getString("Token2");
                            }
                        }
                    } else {
                        NRet = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, si,
                                bundle.mStartStreamPullMode);
                    }
                    // Playback progress restarts from zero once the file request succeeds.
                    if (NRet == 0) {
                        bundle.mSfi.mProgress = 0;
                    }
                } else {
                    if (bundle.mTalk == 0) {
                        int streamId = bundle.mStreamId;
                        int streamType = bundle.mStreamType;
                        // Transcoding is requested only on a platform channel. Any other
                        // non-realtime type fails the assertion and throws AssertionFailedError.
                        if (streamType != STREAM_TYPE_REALTIME && bundle.mChannel.isPlatform()) {
                            if (streamType == STREAM_TYPE_TRANSCODE) {
                                NRet = MCHelper.startTranscodeStream(bundle.mChannel,
                                        new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx),
                                        si, streamId);
                            } else {
                                Assert.assertTrue(false);
                            }
                        } else {
                            NRet = MCHelper.startStream(bundle.mChannel,
                                    new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si,
                                    bundle.mStartStreamPullMode, streamId);
                        }
                    } else if (bundle.mTalk == 1) {
                        // Calls and talks first ask which audio decoders the remote side supports.
                        // A failed or empty answer falls back to "ADPCM", and the producer picks
                        // its encoder from the first name in the list.
                        ArrayList<String> names = new ArrayList<>();
                        NRet = MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid,
                                bundle.mResIdx, names);
                        if (NRet != 0 || names.isEmpty()) {
                            names.add("ADPCM");
                        }
                        bundle.mSupportedAudioDecoders = names;
                        NRet = MCHelper.startCall(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si,
                                bundle.mStartStreamPullMode);
                    } else {
                        ArrayList<String> names = new ArrayList<>();
                        NRet = MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid,
                                bundle.mResIdx, names);
                        if (NRet != 0 || names.isEmpty()) {
                            names.add("ADPCM");
                        }
                        bundle.mSupportedAudioDecoders = names;
                        NRet = MCHelper.startTalk(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si,
                                bundle.mStartStreamPullMode);
                    }
                }
                if (NRet == 0) {
                    // fixed address, port and token, when given, take the place of the returned ones
                    bundle.mIP = bundle.mFixedIP == null ? si.mIP : bundle.mFixedIP;
                    bundle.mPort = bundle.mFixedPort == 0 ? si.mPort : bundle.mFixedPort;
                    bundle.mToken = bundle.mFixedToken == null ? si.mToken : bundle.mFixedToken;

                    // With a fixed token, the address returned in the response must still be
                    // complete: a null IP or port 0 from the response throws here.
                    if (bundle.mFixedToken != null
                            && (si.mIP == null || si.mPort == 0)) {
                        throw new NullPointerException("IP and port should be valid here!");
                    }
                    bundle.mState++;
                    // Marks the time the new state was entered; STEP_DTC_CREATED measures its
                    // connect timeout from this time.
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;
            case STEP_TOKEN_GOTTEN:
                DTC dtc = new DTC();
                Log.i(TAG, "dtc.create " + bundle.mIP + " " + bundle.mPort);
                // On failure the DTC object is dropped and the next call creates a new one.
                NRet = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
                if (NRet == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    bundle.mDTC = dtc;
                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;
            case STEP_DTC_CREATED:
                dtc = bundle.mDTC;
                // Polled once per call, so the caller's loop does the waiting.
                NRet = dtc.getConnectStatus();
                if (NRet == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Log.i(TAG, "state changed, DTC ESTABLISHED");
                    bundle.mDTC = dtc;
                    // The pool holds up to 20 reusable buffers. A MediaCodec for H.264 is created
                    // only for stored files or video resources when hardware decoding is allowed,
                    // and doRead may release it at the first frame.
                    bundle.mFrameCache = new ArrayBlockingQueue<ByteBuffer>(20);
                    bundle.mFrameInfo = new DTC.FrameInfo();
                    if ((bundle.mSfi != null || RES_IV.equals(bundle.mResType))
                            && isMediaCodecAvailable(bundle)) {
                        if (bundle.mMediaCodec == null) {
                            bundle.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                        }
                    }

                    // Each consumer queue holds 40 frames. doRead uses a blocking put, so a
                    // consumer that falls behind stalls the reading thread.
                    bundle.mAudioFrameQueue = new ArrayBlockingQueue<>(40);
                    bundle.mVideoFrameQueue = new ArrayBlockingQueue<>(40);
                    // Send queue for microphone frames. The producer uses offer, so frames are
                    // dropped once 10 are waiting. Every outgoing frame is sent with frame type 2,
                    // the type doRead treats as audio.
                    if (bundle.mTalk != 0) {
                        bundle.mSendQueue = new ArrayBlockingQueue<>(10);
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = 2;
                    }
                } else if (NRet == 4001) {
                    long nowTime = SystemClock.elapsedRealtime();

                    long interval = nowTime - bundle.mLastStatusTimeStampMills;
                    if (interval > bundle.mDTCConnectTimeOutMills) {
                        throw new TimeoutException("data channel connect timeout!");
                    }
                }
                break;
            case STEP_DTC_ESTABLISHED:
            case STEP_KEY_FRAME_GOTTEN:
                // The audio producer is created and started once, on the first call in
                // STEP_DTC_ESTABLISHED for call and talk sessions.
                if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mTalk != 0) {
                    Thread producer = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                    boolean needCreateProducer = producer == null;
                    if (needCreateProducer) {
                        createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO);
                        producer = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                        producer.start();
                    }
                }
                // While paused, the channel is only serviced with run(); no frames are read or
                // sent, so queued data waits in the channel.
                if (bundle.mPaused) {
                    dtc = bundle.mDTC;
                    NRet = dtc.run();
                } else {
                    if (bundle.mTalk == 0) {
                        NRet = doRead(bundle);
                    } else if (bundle.mTalk == 1) {
                        NRet = doWrite(bundle);
                    } else {
                        NRet = doReadWrite(bundle);
                    }
                }
                break;
        }
        return NRet;
    }

    public static int playCMD(VABundle bundle, String OptID) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException, TimeoutException {
        int NRet = MCHelper.setPlayCMD(bundle.mChannel, bundle.mSfi.mID, OptID, new MCHelper.ResInfo(
                bundle.mSfi.mSrcPuid, "ST", bundle.mSfi.mSrcResIdx));
        return NRet;
    }

    public static void pause(VABundle bundle) {
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    public static void setSpeed(VABundle bundle, float speed) {
        bundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle bundle) {
        return bundle.mSpeed;
    }

    private static int doReadWrite(VABundle bundle) throws InterruptedException, IOException {
        // A failed write is returned without reading; 0 and 4001 both go on to doRead, whose
        // result is returned.
        int NRet = doWrite(bundle);
        if (NRet == 0 || NRet == 4001) {
            NRet = doRead(bundle);
        }
        return NRet;
    }

    // Takes a buffer from the pool or allocates one, then calls recvFrame until it returns
    // something other than 4002, growing the buffer each time. Frames of type 1 (video), 2 (audio)
    // and 4 (GPS) are handled in the try block. The finally block then records the frame and
    // queues it or returns it to the pool according to NRet. Note that the finally block sees the
    // variable NRet, not the value a return statement returns.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doRead(final VABundle bundle) throws InterruptedException, IOException {
        int NRet;
        DTC dtc = bundle.mDTC;

        ByteBuffer frame = bundle.mFrameCache.poll();
        if (frame == null) {
            try {
                if (bundle.mSfi != null || RES_IV.equals(bundle.mResType)) {
                    // Video and stored-file streams get a large buffer; other streams get
                    // ENC_DATA_LEN * 2 bytes. Pooled buffers are reused at whatever size they
                    // have.
                    frame = ByteBuffer.allocate(921600);
                } else {
                    frame = ByteBuffer.allocate(ENC_DATA_LEN * 2);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Log.println(e);
                return -5007;
            }
            frame.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            frame.clear();
        }

        // Checking and clearing the interrupt flag here lets stop end a read that would otherwise
        // loop.
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            NRet = dtc.recvFrame(frame, bundle.mFrameInfo);
            // 4002 reports a buffer smaller than the frame; mFrameLen holds the size needed.
            if (NRet == 4002) {
                Log.w(TAG,
                        String.format("the buffer size : %d is too small! need:%d",
                                frame.capacity(), bundle.mFrameInfo.mFrameLen));
                // A length of at most Integer.MAX_VALUE / 2 keeps the doubling below from
                // overflowing. A length of 1,100,000 gives a 2,200,000-byte buffer, which later
                // enters the pool like any other buffer.
                if (bundle.mFrameInfo.mFrameLen <= 0
                        || bundle.mFrameInfo.mFrameLen > Integer.MAX_VALUE / 2) {
                    Log.w(TAG, String.format("invalid frame length : %d", bundle.mFrameInfo.mFrameLen));
                    NRet = -5007;
                    break;
                }
                try {
                    frame = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen * 2);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.println(e);
                    NRet = -5007;
                    break;
                }
                frame.order(ByteOrder.LITTLE_ENDIAN);
            }
            // Right after a reallocation NRet is still 4002, so the loop calls recvFrame again
            // with the larger buffer; the smaller one is dropped.
            if (NRet != 4002) {
                try {
                    if (NRet == 0) {
                        switch (bundle.mFrameInfo.mFrameType) {
                            case 1: {
                                // The first video frame in STEP_DTC_ESTABLISHED fixes the
                                // dimensions. After that, a frame of another size ends this read
                                // with ERROR_VIDEO_SIZE_CHANGED, and the finally block returns the
                                // buffer to the pool.
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                    bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                                } else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth
                                        || bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
                                    Log.i(TAG, "video size changed!!!");
                                    NRet = ERROR_VIDEO_SIZE_CHANGED;
                                    return NRet;
                                }
                                // The consumer slot stays empty until the first accepted key
                                // frame, so this is true exactly once per session.
                                boolean firstFrame = bundle.mThreads.get(0) == null;
                                // Before state 4, frames that are not key frames are skipped, and
                                // the finally block sends them back to the pool. The first key
                                // frame moves the state to 4.
                                if (bundle.mFrameInfo.mKeyFrame != 1
                                        && bundle.mState != STEP_KEY_REND_BEGIN) {
                                    Log.w(TAG, "video key frame has not gotten yet!!");
                                    break;
                                }
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock
                                            .elapsedRealtime();
                                }
                                final TSRenderView view = getSurface(bundle);
                                // After the flip, position is 0 and the limit is the received
                                // length, so remaining() is the whole frame, header included.
                                frame.flip();
                                if (firstFrame) {
                                    createConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO);
                                    if (view != null) {
                                        view.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
                                        // The video size is set on this thread, but requestLayout
                                        // is posted to the main looper because layout must be
                                        // requested on the UI thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                view.requestLayout();
                                            }
                                        });
                                    }
                                    // isH265 tests one header byte. When it matches, the H.264
                                    // codec created in nextStep is released, so getMediaCodec
                                    // returns null and the software decoder handles the stream.
                                    if (isH265(frame) && bundle.mMediaCodec != null) {
                                        releaseCodec((MediaCodec) bundle.mMediaCodec);
                                        bundle.mMediaCodec = null;
                                    }
                                    Object codec = getMediaCodec(bundle);
                                    if (codec != null) {
                                        // Parameter sets are searched from the payload start at
                                        // offset 40.
                                        frame.position(FRAME_STORAGE_HEAD_LENGTH + 28);
                                        MediaCodec codecz = (MediaCodec) codec;
                                        try {
                                            initCodec(bundle, frame);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                            // If configuring fails, the codec is released and
                                            // cleared. The second initCodec call then only sets
                                            // mMatrix, and the consumer, which reads mMediaCodec
                                            // only when it runs, takes the software path.
                                            releaseCodec(codecz);
                                            bundle.mMediaCodec = null;
                                            frame.position(0);
                                            try {
                                                initCodec(bundle, frame);
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // On the software path initCodec only builds mMatrix; for
                                        // frames that match isH265 even that is skipped.
                                        if (firstFrame && !isH265(frame)) {
                                            try {
                                                initCodec(bundle, frame);
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                    // Any exception that escapes the consumer is reported once
                                    // through reportVideoError.
                                    Thread consumer = bundle.mThreads.get(0);
                                    consumer.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                                        @Override
                                        public void uncaughtException(Thread t, Throwable e) {
                                            reportVideoError(bundle, e);
                                            Log.println(e);
                                        }
                                    });
                                    // The thread is started only after the codec is configured or
                                    // dropped, because its run method picks the hardware or
                                    // software path from mMediaCodec.
                                    consumer.start();
                                    Log.i(TAG, "video consumer started!");
                                    // Pairs with notify() in the consumer. This blocks until the
                                    // consumer has set mDecoder, which hwSnapshot reads, or has
                                    // died, which ends this read with an error.
                                    if (codec == null) {
                                        // wait until the consumer has created the software
                                        // decoder, or has died failing to create it
                                        synchronized (bundle) {
                                            // wait(20) releases the monitor so the consumer can
                                            // enter its synchronized block; the 20 ms timeout
                                            // rechecks isAlive in case the thread dies without
                                            // notifying.
                                            while (bundle.mDecoder == null && consumer.isAlive()) {
                                                bundle.wait(20);
                                            }
                                        }
                                        // For example, create throws on a null surface. The read
                                        // then ends with ERROR_PLAY_VIDEO_UNKNOWN_ERROR and the
                                        // buffer goes back to the pool.
                                        if (bundle.mDecoder == null) {
                                            NRet = ERROR_PLAY_VIDEO_UNKNOWN_ERROR;
                                            break;
                                        }
                                    }
                                }
                                // Hardware path: every accepted video frame, the first included,
                                // is copied into a codec input buffer here, and the consumer
                                // thread drains the output.
                                Object codec = getMediaCodec(bundle);
                                if (codec != null) {
                                    MediaCodec codecz = (MediaCodec) codec;
                                    frame.position(FRAME_STORAGE_HEAD_LENGTH + 28);
                                    int bufferIndex = -1;
                                    // Waits 20 ms at a time for a free input buffer until one is
                                    // found or this thread is interrupted.
                                    do {
                                        bufferIndex = codecz.dequeueInputBuffer(20 * 1000);
                                        if (bufferIndex >= 0) {
                                            break;
                                        }
                                    } while (!Thread.currentThread().isInterrupted());
                                    // Reached only on interruption. NRet is still 0, so the
                                    // finally block records and recycles this frame as usual, but
                                    // the frame is never decoded.
                                    if (bufferIndex < 0) {
                                        frame.position(0);
                                        return 4001;
                                    }
                                    // Newest queued timestamp in microseconds (5000 ms becomes
                                    // 5,000,000 us). The consumer subtracts each output timestamp
                                    // from it to measure how far the decoder lags.
                                    bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000L;
                                    ByteBuffer buffer = codecz.getInputBuffers()[bufferIndex];
                                    buffer.clear();
                                    // A frame too big for the input buffer is replaced by an empty
                                    // input with the same timestamp, so the dequeued buffer still
                                    // goes back to the codec.
                                    if (frame.remaining() > buffer.remaining()) {
                                        Log.w(TAG, String.format("frame is larger than buffer! %d>%d",
                                                frame.remaining(), buffer.remaining()));
                                        codecz.queueInputBuffer(bufferIndex, 0, 0,
                                                bundle.mFrameInfo.mTimestampMillis * 1000L, 0);
                                    } else {

                                        // After the put, the buffer's position equals the payload
                                        // size, which is the length queued below.
                                        buffer.put(frame);
                                        codecz.queueInputBuffer(bufferIndex, 0, buffer.position(),
                                                bundle.mFrameInfo.mTimestampMillis * 1000L, 0);
                                    }
                                    // Resets position so that in the finally block remaining()
                                    // covers the whole frame, from which hwSnapshot subtracts the
                                    // 40-byte offset.
                                    frame.position(0);
                                }
                                break;
                            }
                            case 2: {
                                // Audio slot in mThreads; it stays empty until the first audio
                                // frame that passes the energy check.
                                boolean firstFrame = bundle.mThreads.get(1) == null;
                                // A bundle with no video render moves to state 4 on its first
                                // audio frame.
                                if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mRender1 == null) {
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                                }
                                frame.flip();
                                // The byte at offset 24 is tested for zero. Only changes are
                                // reported, starting from non-zero, so the first zero frame sends
                                // ERROR_AUDIO_ENERGY_ZERO and the first non-zero frame sends
                                // nothing.
                                boolean zero = frame.get(24) == 0;
                                if (bundle.mPreviewEnergyZero != zero) {
                                    ResultReceiver rr = bundle.mRR;
                                    if (rr != null) {
                                        rr.send(zero ? ERROR_AUDIO_ENERGY_ZERO
                                                        : ERROR_AUDIO_ENERGY_NOT_ZERO,
                                                null);
                                    }
                                    bundle.mPreviewEnergyZero = zero;
                                }
                                // Unless energy is ignored (the default), a zero frame ends this
                                // read with 4001. The buffer then goes back to the pool without
                                // being played or recorded, and such frames never start the
                                // consumer.
                                if (zero && !bundle.mIgnoreEnergy) {
                                    NRet = 4001;
                                    break;
                                }
                                if (firstFrame) {
                                    createConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO);
                                    Thread consumer = bundle.mThreads.get(1);
                                    consumer.start();
                                    Log.i(TAG, "audio consumer started!");
                                }
                                break;
                            }
                            // GPS frames are parsed only when someone listens. The buffer is
                            // little-endian, and the fields follow the 12-byte header: int UTC,
                            // longitude and latitude as ints over 1e7 (1213000000 gives 121.3),
                            // bearing and speed as shorts over 100, then altitude, a char state,
                            // one skipped byte and two speed limits.
                            case 4: {
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    frame.flip();
                                    MCHelper.GPSDataInfo data = new MCHelper.GPSDataInfo();
                                    data.mPuid = bundle.mPuid;
                                    frame.position(FRAME_STORAGE_HEAD_LENGTH);
                                    data.mUTC = frame.getInt();
                                    data.mLng = frame.getInt() / 1e7;
                                    data.mLat = frame.getInt() / 1e7;
                                    data.mBearing = frame.getShort() * 1.0f / 100;
                                    data.mSpeed = frame.getShort() * 1.0f / 100;
                                    data.mAlt = frame.getShort();
                                    data.mState = (char) (frame.getChar());
                                    frame.get();//gps type
                                    data.mMaxSpeed = frame.getShort();
                                    data.mMinSpeed = frame.getShort();
                                    Bundle arg = new Bundle();
                                    arg.putParcelable(VAHelper.KEY_GPS_DATA_INFO, data);
                                    rr.send(ERROR_GPS_GOTTEN, arg);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (NRet == 4003) {
                        Log.i(TAG, "DTC recvd end, block util video thread play done.");
                        bundle.mEndFlagReceived = true;
                        if (bundle.mThreads != null) {
                            Thread t = bundle.mThreads.get(0);
                            if (t == null) {
                                Log.w(TAG, "the video thread is null !!!");

                            } else {
                                t.join();
                            }
                        }
                    } else if (NRet != 4001) {
                        Log.i(TAG, String.format("DTC recv result : %d", NRet));
                    }
                } finally {
                    // Runs on every exit from the try. Only NRet 0 hands the buffer on; any other
                    // value returns it to the pool.
                    if (NRet == 0) {
                        // A gap is logged when the number is not the previous one plus one. A
                        // number of 0 counts as a restart: after 10, a frame numbered 13 is logged
                        // and 0 is not.
                        if (bundle.mCurrentFrameNO != -1
                                && bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1
                                && bundle.mFrameInfo.mFrameNO != 0) {
                            Log.i(TAG, String.format(
                                    "frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                                    bundle.mFrameInfo.mFrameType, bundle.mCurrentFrameNO,
                                    bundle.mFrameInfo.mFrameNO, bundle.mFrameInfo.mKeyFrame));
                        }
                        bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;

                        switch (bundle.mFrameInfo.mFrameType) {
                            case 1: {
                                // Pumped under the bundle monitor that stopRecord holds while
                                // detaching mMp4. The full frame, header included, is written from
                                // offset 0.
                                synchronized (bundle) {
                                    Mp4Recorder mp4 = bundle.mMp4;
                                    if (mp4 != null) {
                                        mp4.pumpVideoFrame(frame.array(), 0,
                                                bundle.mFrameInfo.mFrameLen);
                                    }
                                }
                                // Software path: the Frame is a view of the same array, with
                                // payload from offset 40, and put blocks when 40 frames are
                                // waiting. The buffer is not returned to the pool here; the
                                // consumer wraps the array and offers it back after decoding.
                                if ((bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN)
                                        && bundle.mMediaCodec == null) {
                                    Frame f = new Frame((byte) 1, frame.array(), FRAME_STORAGE_HEAD_LENGTH + 28,
                                            frame.remaining() - (FRAME_STORAGE_HEAD_LENGTH + 28),
                                            (byte) bundle.mFrameInfo.mKeyFrame,
                                            bundle.mFrameInfo.mTimestampMillis);
                                    f.width = bundle.mVideoWidth;
                                    f.height = bundle.mVideoHeight;
                                    f.h265 = isH265(frame.array()) ? 1 : 0;
                                    bundle.mVideoFrameQueue.put(f);
                                } else {

                                    // Hardware path: the data was already copied into the codec,
                                    // so the buffer can go straight back to the pool once any
                                    // pending snapshot has used it.
                                    if (bundle.mSnapPath != null && bundle.mMediaCodec != null
                                            && bundle.mFrameInfo.mKeyFrame == 1) {
                                        hwSnapshot(frame, bundle);
                                    }
                                    // offer drops the buffer when the pool already holds 20.
                                    bundle.mFrameCache.offer(frame);
                                }
                                break;
                            }
                            case 2: {
                                synchronized (bundle) {
                                    Mp4Recorder mp4 = bundle.mMp4;
                                    if (mp4 != null) {
                                        mp4.pumpAudioFrame(frame.array(), 0,
                                                bundle.mFrameInfo.mFrameLen);
                                    }
                                }
                                // Audio payload starts right after the 12-byte header. put blocks
                                // when 40 frames are waiting, and the audio consumer returns the
                                // array to the pool.
                                Frame f = new Frame((byte) 2, frame.array(), FRAME_STORAGE_HEAD_LENGTH,
                                        frame.remaining() - FRAME_STORAGE_HEAD_LENGTH,
                                        (byte) bundle.mFrameInfo.mKeyFrame,
                                        bundle.mFrameInfo.mTimestampMillis);
                                bundle.mAudioFrameQueue.put(f);
                                break;
                            }
                            default:
                                break;

                        }
                    } else {
                        // Frames of type 4 or unknown types fall through both switches with NRet
                        // 0, so their buffers are neither queued nor pooled.
                        bundle.mFrameCache.offer(frame);
                    }
                }
                break;
            }
        }
        return NRet;
    }

    // With a codec, builds an H.264 format from the video size and the frame's parameter sets,
    // configures it to render to the view's surface (null when there is no view), and starts it.
    // Any exception is rethrown as IOException. Without a codec, only mMatrix is set.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void initCodec(final VABundle bundle, ByteBuffer nImageBufferReuse) throws IOException {
        if (bundle.mMediaCodec != null) {
            try {
                TSRenderView view = getSurface(bundle);
                Surface surface = null;
                if (view != null) {
                    surface = view.getSurface();
                }
                int width = bundle.mVideoWidth;
                int height = bundle.mVideoHeight;
                boolean pushBlackBuffersOnStop = bundle.mPushBlankBuffersOnStop;

                MediaFormat format = new MediaFormat();
                format.setInteger(MediaFormat.KEY_WIDTH, width);
                format.setInteger(MediaFormat.KEY_HEIGHT, height);
                format.setInteger("push-blank-buffers-on-shutdown", pushBlackBuffersOnStop ? 1 : 0);
                // 128 bytes is the room for one parameter set plus the extra leading zero; getXPS
                // returns -3 when it would not fit, and the csd entry is then left out.
                byte[] sps = new byte[128];
                int[] sps_len = {128};
                int NRet = 0;
                NRet = getXPS(nImageBufferReuse.array(), nImageBufferReuse.position(),
                        nImageBufferReuse.limit(), sps, sps_len, 7);

                if (NRet == 0) {
                    ByteBuffer csd = ByteBuffer.allocate(sps_len[0]);
                    csd.put(sps, 0, sps_len[0]);
                    // clear() resets the position to 0 so the codec reads the data from its start.
                    csd.clear();
                    format.setByteBuffer("csd-0", csd);
                }
                // The PPS reuses the SPS array and length slot. This works because csd-0 has
                // already been copied into its own buffer; the length is reset to 128 because
                // getXPS overwrote it with the SPS length.
                byte[] pps = sps;
                int[] pps_len = sps_len;
                pps_len[0] = 128;
                NRet = getXPS(nImageBufferReuse.array(), nImageBufferReuse.position(),
                        nImageBufferReuse.limit(), pps, pps_len, 8);
                if (NRet == 0) {
                    ByteBuffer csd = ByteBuffer.allocate(pps_len[0]);
                    csd.put(pps, 0, pps_len[0]);
                    csd.clear();
                    format.setByteBuffer("csd-1", csd);
                }
                format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
                Log.i(TAG, String.format("config mediacodec:%s", format.toString()));
                MediaCodec codec = (MediaCodec) bundle.mMediaCodec;
                codec.configure(format, surface, null,
                        0);
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                codec.start();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        } else {
            // Software path: scale = view width / video width on both axes, so 1080 / 720 gives
            // 1.5.
            Matrix matrix = new Matrix();
            TSRenderView view = getSurface(bundle);
            if (view != null) {
                float zoomx = view.getWidth() * 1.0f / bundle.mVideoWidth;
                matrix.preScale(zoomx, zoomx);
            }
            bundle.mMatrix = matrix;
        }
    }

    // stop must come before release. Callers clear mMediaCodec afterwards so the codec is not used
    // again.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void releaseCodec(MediaCodec codec) {
        codec.stop();
        codec.release();
    }

    /**
     * sends an empty package when one was posted, else the next queued talk frame,
     * else lets the dtc run.
     *
     * @param bundle
     * @throws InterruptedException
     */
    private static int doWrite(final VABundle bundle) throws InterruptedException {
        // Starts at -1, but every path below assigns it before returning.
        int NRet = -1;
        DTC dtc = bundle.mDTC;
        // The flag is cleared before sending, so an empty frame that fails with a code other than
        // 4001 is not retried. On 4001 this thread sleeps 10 ms and tries again.
        if (bundle.mPostEmptyPackage) {
            bundle.mPostEmptyPackage = false;
            while (true) {
                NRet = dtc.sendEmptyFrame();
                if (NRet == 4001) {
                    Thread.sleep(10);
                    continue;
                } else if (NRet != 0) {
                    return NRet;
                } else {
                    // success , and return
                    break;
                }
            }
        } else {
            // peek rather than poll: the frame stays at the head of the queue until sendFrame
            // returns 0, so a failed send is retried on the next call. The frame number goes up on
            // every attempt.
            ByteBuffer frame = bundle.mSendQueue.peek();
            if (frame != null) {
                bundle.mSendFrameInfo.mFrameNO++;
                // In this file the outgoing frame type is always 2. The frame is sent only when
                // the enable flag is exactly 1 or greater than 2; otherwise it is treated as sent
                // and dropped.
                if (bundle.mSendFrameInfo.mFrameType != 2 || bundle.mAudioEnableFlag == AUDIO_FRAMEALG_ADPCM || bundle.mAudioEnableFlag > 2) {
                    NRet = dtc.sendFrame(frame, bundle.mSendFrameInfo);
                } else {
                    // audio sending is disabled, drop this frame
                    NRet = 0;
                }
                if (NRet == 0) {
                    // The sent buffer goes to the pool, where the producer takes buffers again.
                    bundle.mSendQueue.poll();
                    bundle.mFrameCache.offer(frame);
                }
            } else { // nothing to send
                NRet = dtc.run();
            }
        }
        return NRet;
    }

    // Takes a pending snapshot. A TSTextureView is copied on the main thread while this thread
    // waits. If the render is not a TSTextureView, or the copy fails, the key frame is decoded
    // with mDecoder when that exists. The path is cleared only after a save attempt or an
    // interruption, so in the other cases the next key frame tries again.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void hwSnapshot(final ByteBuffer nImageBufferReuse, final VABundle bundle) {
        Bitmap bitmap = null;
        String path = bundle.mSnapPath;
        if (path != null && bundle.mRender1 != null) {
            if (bundle.mRender1 instanceof TSTextureView) {
                final TSTextureView tv = (TSTextureView) bundle.mRender1;
                try {
                    bitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight,
                            Bitmap.Config.ARGB_8888);
                    final Bitmap fbitmap = bitmap;
                    // getBitmap runs on the main thread. This thread waits on the bitmap's monitor
                    // until it has run; it holds the monitor from before the post, so the notify
                    // can't come before the wait.
                    synchronized (fbitmap) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    tv.getBitmap(fbitmap);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                synchronized (fbitmap) {
                                    fbitmap.notify();
                                }
                            }
                        });
                        try {
                            // There is no timeout. An interrupt from stop drops the pending
                            // snapshot.
                            fbitmap.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            bundle.mSnapPath = null;
                            return;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (bitmap == null) {
                // With no software decoder, the path stays set and the next key frame retries.
                VideoDecoderLite decoder = bundle.mDecoder;
                if (decoder == null) {
                    return;
                }
                Frame f = new Frame((byte) 1, nImageBufferReuse.array(), FRAME_STORAGE_HEAD_LENGTH + 28,
                        nImageBufferReuse.remaining() - (FRAME_STORAGE_HEAD_LENGTH + 28),
                        (byte) bundle.mFrameInfo.mKeyFrame,
                        bundle.mFrameInfo.mTimestampMillis);
                f.width = bundle.mVideoWidth;
                f.height = bundle.mVideoHeight;
                try {
                    Log.i(TAG, String.format("hwSnapshot decode frame start "));
                    // Output is 2 bytes per pixel, which is what RGB_565 needs: 1280 x 720 gives
                    // 1,843,200 bytes. decodeFrame writes the decoded size into mSize, which sizes
                    // the bitmap and the copy.
                    byte[] mImageBufferReuse = new byte[f.width * f.height * 2];
                    int[] mSize = new int[2];
                    mSize[0] = 0;
                    mSize[1] = 0;
                    int nRet = decoder.decodeFrame(f, mImageBufferReuse, mSize);
                    if (nRet != 0) {
                        Log.w(TAG, String.format("decode frame result %d !", nRet));
                    } else {
                        bitmap = Bitmap.createBitmap(mSize[0], mSize[1], Bitmap.Config.RGB_565);
                        ByteBuffer bfPixels = ByteBuffer.wrap(mImageBufferReuse, 0, mSize[0] * mSize[1] * 2);
                        bitmap.copyPixelsFromBuffer(bfPixels);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    bundle.mSnapPath = null;
                    Log.println(e);
                    return;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // Once saved, the receiver gets the path only on success, and the pending path is
            // cleared in either case.
            if (bitmap != null) {
                boolean saved = saveBitmapInFile(bundle, path, bitmap);
                bitmap.recycle();
                ResultReceiver rr = bundle.mRR;
                if (rr != null && saved) {
                    Bundle data = new Bundle();
                    data.putString(EXTRA_PICTURE_PATH, path);
                    rr.send(ERRRO_TAKE_PICTURE_DONE, data);
                }
                bundle.mSnapPath = null;
            }
        }

    }

    // Writes a JPEG at quality 90. The first picture opens a media scanner connection that scans
    // this path and disconnects when done. While that connection is open, later pictures are saved
    // but not scanned. Returns whether the file was written.
    private static boolean saveBitmapInFile(final VABundle bundle, final String path, Bitmap bitmap) {
        // The stream is closed in the finally block on every path; IOException and
        // OutOfMemoryError are printed and give false.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            if (bundle.mScanner == null) {
                MediaScannerConnection scanner = new MediaScannerConnection(bundle.mContext,
                        new MediaScannerConnection.MediaScannerConnectionClient() {

                            @Override
                            public void onMediaScannerConnected() {
                                bundle.mScanner.scanFile(path, null);
                            }

                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {
                                if (scannedPath.equals(path)) {
                                    bundle.mScanner.disconnect();
                                    bundle.mScanner = null;
                                }
                            }
                        });
                bundle.mScanner = scanner;
                try {
                    scanner.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // Safe to call from any thread. The view is updated only when it is a TSRenderView whose mode
    // differs, and the relayout is posted to the main looper.
    public static void postNewScallMode(final VABundle bundle, byte newMode) {
        bundle.mScaleMode = newMode;
        final TSRenderView surface = getSurface(bundle);
        if (surface != null && surface.getScaleMode() != newMode) {
            surface.setScaleMode(bundle.mScaleMode);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    surface.requestLayout();
                }
            });
        }
    }

    public static byte getState(VABundle bundle) {
        return bundle.mState;
    }

    // Builds but does not start the thread, storing it in mThreads under the given key; the caller
    // starts it. The video consumer either drains MediaCodec output with timed pacing or creates
    // the software decoder and decodes queued frames. The audio consumer takes audio focus and
    // plays decoded PCM.
    private static void createConsumer(final VABundle bundle, int type) {
        Thread thread;
        if (type == THREAD_TYPE_CONSUMER_VIDEO) {
            thread = new Thread("VIDEO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    // Flags a size change so the software loop moves the decoder output to the new
                    // surface.
                    TextureView.SurfaceTextureListener stl = new TSTextureView.SurfaceTextureListenerAdapter() {
                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            bundle.mVideoSurfaceChangedSize = true;
                        }
                    };
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                    long lastStamp = 0;

                    long lastRendStamp = 0;

                    // Read here, at run time, which is why doRead can still switch this thread to
                    // the software path before starting it.
                    Object codecz = getMediaCodec(bundle);
                    if (codecz != null) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        MediaCodec codec = (MediaCodec) codecz;
                        codec.getOutputBuffers();
                        boolean firstTime = true;
                        // Ends when stop removes this thread from mThreads or when the end flag
                        // from 4003 is set.
                        while (bundle.mThreads != null && bundle.mThreads.indexOfValue(this) != -1
                                && !bundle.mEndFlagReceived) {
                            // The timeout equals the least frame interval (33333 us), so with no
                            // output the loop still rechecks its condition about 30 times a
                            // second.
                            int index = codec.dequeueOutputBuffer(info, bundle.mLeastFrameIntervalUs);
                            if (index >= 0) {

                                // The first output frame is shown without sleeping; it only seeds
                                // lastStamp.
                                if (lastStamp == 0) {
                                    lastStamp = info.presentationTimeUs;
                                } else {
                                    long fixTime = (SystemClock.elapsedRealtime()
                                            - lastRendStamp) * 1000;
                                    long timeDiffer = info.presentationTimeUs - lastStamp;
                                    // Decoder backlog: how far the newest input timestamp is ahead
                                    // of the frame being shown. A negative backlog is treated as
                                    // 0.
                                    long totalTimeDiffer = bundle.mLastQueuedTimeUs - info.presentationTimeUs;
                                    if (totalTimeDiffer < 0) {
                                        Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                                        totalTimeDiffer = 0;
                                    }
                                    lastStamp = info.presentationTimeUs;
                                    long sleepTime = timeDiffer - fixTime;
                                    // Live streams sleep the timestamp gap less mRTFixTimeUs.
                                    // Stored files sleep the gap less fixTime, which is measured
                                    // with elapsedRealtime since the last render.
                                    if (bundle.mSfi == null) {
                                        sleepTime = timeDiffer - bundle.mRTFixTimeUs;
                                    }
                                    // Worked example for a live stream with mRTFixTimeUs 0: a
                                    // 40000 us gap gives a 40000 us sleep. Sleeps are capped at
                                    // 500000 us before the backlog correction.
                                    if (sleepTime > 0) {
                                        if (sleepTime > 500000) {
                                            sleepTime = 500000;
                                        }
                                        // Live streams shorten the sleep when the backlog exceeds
                                        // the delay target and lengthen it when below; see
                                        // fixSleepTime.
                                        if (bundle.mSfi == null) {
                                            sleepTime = fixSleepTime(sleepTime, totalTimeDiffer, bundle.mVideoDelayTimeUS);
                                        }
                                        // Microseconds to milliseconds for Thread.sleep: 40000 us
                                        // becomes 40 ms.
                                        sleepTime /= 1000;
                                        try {
                                            // Speeds of 1 and 0 leave the sleep unchanged;
                                            // otherwise it is divided and rounded, so 40 ms at
                                            // speed 2 becomes 20 ms.
                                            if (bundle.mSpeed != 1.0f && bundle.mSpeed != 0) {
                                                sleepTime = (long) (sleepTime / bundle.mSpeed + 0.5f);
                                            }
                                            // An interrupt during the sleep is only printed; the
                                            // loop condition then notices that stop removed this
                                            // thread.
                                            Thread.sleep(sleepTime);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                OnProgressChangedListener l = bundle.mProgressChangedListener;
                                // Whole seconds; doCallback reports only when this value changes.
                                long timeStamp = info.presentationTimeUs / 1000000;
                                if (l != null) {
                                    doCallback(l, timeStamp, bundle);
                                }
                                // The file progress follows the offset set by doCallback, so it is
                                // updated only after a listener has been called once.
                                if (bundle.mTimeStampOffset != -1 && bundle.mSfi != null) {
                                    bundle.mSfi.mProgress = (int) (timeStamp - bundle.mTimeStampOffset);
                                }
                                lastRendStamp = SystemClock.elapsedRealtime();
                                // The buffer is always released, but it is rendered only while not
                                // paused.
                                codec.releaseOutputBuffer(index, !bundle.mPaused);
                                // ERROR_VIDEO_DISPLAYED is sent once, after the first output
                                // buffer.
                                if (firstTime) {
                                    firstTime = false;
                                    ResultReceiver rr = bundle.mRR;
                                    if (rr != null) {
                                        rr.send(ERROR_VIDEO_DISPLAYED, null);
                                    }
                                }
                            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                            }
                        }
                    } else {
                        boolean firstTime = true;
                        VideoDecoderLite decoder;
                        // Created under the bundle lock, and notify wakes doRead's wait loop. A
                        // null surface makes create throw; this thread then dies without setting
                        // mDecoder, and the uncaught handler reports the error.
                        synchronized (bundle) {
                            decoder = new VideoDecoderLite();
                            // A render that is neither a TSTextureView nor a SurfaceView fails the
                            // cast in the else branch and ends this thread the same way.
                            if (bundle.mRender1 instanceof TSTextureView) {
                                bundle.mVideoSurfaceChangedSize = false;
                                decoder.create(bundle.mVideoWidth, bundle.mVideoHeight,
                                        ((TSTextureView) bundle.mRender1).getSurface());
                                ((TSTextureView) bundle.mRender1).registerSurfaceTextureListener(stl);
                            } else {
                                bundle.mVideoSurfaceChangedSize = false;
                                decoder.create(bundle.mVideoWidth, bundle.mVideoHeight,
                                        ((SurfaceView) bundle.mRender1).getHolder().getSurface());
                            }
                            bundle.mDecoder = decoder;
                            bundle.notify();
                        }
                        while (bundle.mThreads != null && bundle.mThreads.indexOfValue(this) != -1
                                && !bundle.mEndFlagReceived) {
                            try {
                                // The wait is the least frame interval at most, as on the
                                // hardware path, so the loop checks see stop() and the end flag.
                                Frame frame = bundle.mVideoFrameQueue.poll(bundle.mLeastFrameIntervalUs,
                                        TimeUnit.MICROSECONDS);
                                if (frame == null) {
                                    continue;
                                }
                                decoder = bundle.mDecoder;
                                // The flag is set only by the listener, which is registered only
                                // on a TSTextureView, so the cast holds here.
                                if (bundle.mVideoSurfaceChangedSize) {
                                    bundle.mVideoSurfaceChangedSize = false;
                                    decoder.reCreate2(((TSTextureView) bundle.mRender1).getSurface());
                                }
                                // The result code of decoding is not checked; only exceptions,
                                // which end this thread, stop playback.
                                decoder.decodeAndSnapAndDisplay(frame, bundle);
                                if (firstTime) {
                                    firstTime = false;
                                    ResultReceiver rr = bundle.mRR;
                                    if (rr != null) {
                                        rr.send(ERROR_VIDEO_DISPLAYED, null);
                                    }
                                }
                                // The frame is finished, so its array goes back to the pool. wrap
                                // gives a big-endian buffer, and little-endian order is restored
                                // to match the buffers doRead allocates.
                                ByteBuffer wrap = ByteBuffer.wrap(frame.data);
                                wrap.order(ByteOrder.LITTLE_ENDIAN);
                                bundle.mFrameCache.offer(wrap);
                                // Frame timestamps are in milliseconds; dividing by 1000 gives
                                // seconds.
                                long timeStamp = frame.timeStamp / 1000;
                                OnProgressChangedListener l = bundle.mProgressChangedListener;
                                if (l != null) {
                                    doCallback(l, timeStamp, bundle);
                                }
                                if (bundle.mTimeStampOffset != -1 && bundle.mSfi != null) {
                                    bundle.mSfi.mProgress = (int) (timeStamp - bundle.mTimeStampOffset);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closed by this thread after its loop ends, since this thread is the only
                        // user of the decoder.
                        bundle.mDecoder.close();
                    }
                    if (bundle.mEndFlagReceived) {
                        Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently",
                                this.getName()));
                    }
                    // For a render that is not a TSTextureView the cast throws, and the catch
                    // absorbs it.
                    try {
                        ((TSTextureView) bundle.mRender1).unregisterSurfaceTextureListener(stl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };

        } else {
            thread = new Thread("AUDIO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    // The listener resumes playback at full volume on focus gain, pauses it on
                    // permanent loss, and halves the volume when it may duck. Gain and loss are
                    // reported through mRR; other focus changes are ignored.
                    AudioManager am = (AudioManager) bundle.mContext
                            .getSystemService(Context.AUDIO_SERVICE);
                    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                AudioTrack audioTrack = getAudioTrack(bundle);
                                if (audioTrack != null) {
                                    audioTrack.setStereoVolume(1f, 1f);
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                        audioTrack.flush();
                                        audioTrack.play();
                                    }
                                }
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
                                }
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                AudioTrack audioTrack = getAudioTrack(bundle);
                                if (audioTrack != null) {
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                        audioTrack.pause();
                                    }
                                }
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_LOST_AUDIO_FOCUS, null);
                                }
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                AudioTrack audioTrack = getAudioTrack(bundle);
                                if (audioTrack != null) {
                                    audioTrack.setStereoVolume(.5f, .5f);
                                }
                            }
                        }
                    };
                    // Without granted focus no track is opened: ERROR_START_AUDIO_TRACK is sent
                    // and the thread ends.
                    int requestRet = am.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    QXAPM qxapm = null;
                    // holds the samples left over from the last frame until 480 samples are collected
                    short[] analyzeReverseStreamBuffer = new short[480];
                    // Number of samples currently held in analyzeReverseStreamBuffer, from 0 to
                    // 479.
                    int analyzeReverseStreamBufferOffset = 0;
                    try {
                        int sampleRate = 8000;
                        qxapm = new QXAPM();
                        qxapm.creat(new int[]{sampleRate, 0, 100, 0, 1, 0, 1});
                        if (requestRet == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            AudioTrack at = null;
                            TSAudioDecoder decoder = null;
                            Object[] aes = new Object[10];
                            try {
                                AudioTrack audioTrack;
                                // With no caller track, a 8000 Hz mono 16-bit streaming track is
                                // created. This thread owns that track (at) and releases it at the
                                // end; a track supplied by the caller is not released. mRender2 is
                                // cleared in both cases.
                                if (bundle.mRender2 == null) {
                                    int sampleRateInHz = 8000;
                                    int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                    int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz,
                                            channelConfig, audioFormat);
                                    // An invalid size is only logged here; the AudioTrack
                                    // constructor then throws IllegalArgumentException, which the
                                    // catch below reports as ERROR_START_AUDIO_TRACK.
                                    if (bufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE ||
                                            bufferSizeInBytes == AudioTrack.ERROR) {
                                        Log.e(TAG, "bufSize unsuport:" + bufferSizeInBytes);
                                    }
                                    audioTrack = new AudioTrack(
                                            AudioManager.STREAM_MUSIC,
                                            sampleRateInHz,
                                            channelConfig,
                                            audioFormat,
                                            bufferSizeInBytes,
                                            AudioTrack.MODE_STREAM);
                                    bundle.mRender2 = audioTrack;
                                    at = audioTrack;
                                } else {
                                    audioTrack = getAudioTrack(bundle);
                                }
                                // Playback starts before any frame arrives, and the start is
                                // reported with code 0.
                                audioTrack.play();
                                final ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    if (RES_IV.equals(bundle.mResType)) {
                                        Bundle extra = new Bundle();
                                        extra.putBoolean(EXTRA_IS_ASSOCIATED_AUDIO, true);
                                        rr.send(ERROR_GPS_GOTTEN, extra);
                                    } else {
                                        rr.send(ERROR_GPS_GOTTEN, null);
                                    }
                                }

                                decoder = new TSAudioDecoder();
                                decoder.create();
                                // len[0] is reset to the array capacity before each decode,
                                // because the decoder replaces it with the number of samples it
                                // produced.
                                short[] pcm = new short[4000];
                                int[] len = new int[1];
                                decodeLoop:
                                while (shouldConsumerContinue(bundle)) {
                                    // Blocks until a frame arrives. stop's interrupt makes take
                                    // throw InterruptedException, which the outer catch absorbs to
                                    // end the thread.
                                    Frame frame = bundle.mAudioFrameQueue.take();
                                    // Frames are decoded only at normal speed with audio enabled;
                                    // all other frames are skipped but still recycled below.
                                    if (bundle.mSpeed == 1 && bundle.mAudioEnableFlag >= 2) {
                                        len[0] = pcm.length;
                                        int NRet = decoder.decode(frame.data,
                                                frame.offset, frame.length, pcm,
                                                0, len);
                                        if (NRet == 0 && bundle.mAudioEnableFlag >= 2) {
                                            QXAPM apm = bundle.mAPM;
                                            if (apm != null) {
                                                int offset = 0;
                                                // With an echo processor, audio is written in exact
                                                // 480-sample blocks. Example: 100 held plus 300 new
                                                // stay under 480, so all 400 are held. A further 300
                                                // then complete the block with 80 samples, one block
                                                // is written, and the remaining 220 are held.
                                                if (analyzeReverseStreamBufferOffset > 0
                                                        && analyzeReverseStreamBufferOffset + len[0] < 480) {
                                                    // too few samples to complete the held block:
                                                    // they are held as well
                                                    System.arraycopy(pcm, 0, analyzeReverseStreamBuffer, analyzeReverseStreamBufferOffset, len[0]);
                                                    analyzeReverseStreamBufferOffset += len[0];
                                                    offset = len[0];
                                                } else if (analyzeReverseStreamBufferOffset > 0) {
                                                    // Exactly 480 combined samples also take this branch
                                                    // and complete the block with no remainder.
                                                    System.arraycopy(pcm, 0, analyzeReverseStreamBuffer, analyzeReverseStreamBufferOffset, 480 - analyzeReverseStreamBufferOffset);
                                                    apm.analyzeReverseStream(analyzeReverseStreamBuffer, 0, 480);
                                                    NRet = audioTrack.write(analyzeReverseStreamBuffer, 0, 480);
                                                    if (NRet == AudioTrack.ERROR_INVALID_OPERATION
                                                            || NRet == AudioTrack.ERROR_BAD_VALUE) {
                                                        break decodeLoop;
                                                    }
                                                    offset = 480 - analyzeReverseStreamBufferOffset;
                                                    analyzeReverseStreamBufferOffset = 0;
                                                }
                                                int maxLen = len[0];
                                                // Every whole block left in pcm is passed to the
                                                // processor and then written; a write error code
                                                // ends the decode loop.
                                                while (shouldConsumerContinue(bundle)
                                                        && maxLen - offset >= 480) {
                                                    apm.analyzeReverseStream(pcm, offset, 480);
                                                    NRet = audioTrack.write(pcm, offset, 480);
                                                    if (NRet == AudioTrack.ERROR_INVALID_OPERATION
                                                            || NRet == AudioTrack.ERROR_BAD_VALUE) {
                                                        break decodeLoop;
                                                    }
                                                    offset += 480;
                                                }
                                                // The tail shorter than 480 samples is kept for the
                                                // next frame.
                                                if (offset < maxLen) {
                                                    analyzeReverseStreamBufferOffset = maxLen - offset;
                                                    System.arraycopy(pcm, offset, analyzeReverseStreamBuffer, 0, analyzeReverseStreamBufferOffset);
                                                    Log.i(TAG, String.format("cp from %d, and size:%d", offset, analyzeReverseStreamBufferOffset));
                                                }
                                            } else {
                                                // Without a processor the decoded samples are
                                                // written at their decoded length.
                                                NRet = audioTrack.write(pcm, 0, len[0]);
                                                if (NRet == AudioTrack.ERROR_INVALID_OPERATION
                                                        || NRet == AudioTrack.ERROR_BAD_VALUE) {
                                                    break decodeLoop;
                                                }
                                            }
                                        } else {
                                            Log.e("VAHelper", "decoder decode error! code:" + NRet);

                                        }
                                    }
                                    // The array returns to the pool whether or not it was played.
                                    ByteBuffer wrap = ByteBuffer
                                            .wrap(frame.data);
                                    wrap.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.mFrameCache.offer(wrap);
                                }
                            } catch (IllegalArgumentException e) {
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_START_AUDIO_TRACK, null);
                                }
                            } finally {
                                if (decoder != null) {
                                    decoder.close();
                                }
                                for (Object ae : aes) {
                                    if (ae != null) {
                                        AudioEffect aet = (AudioEffect) ae;
                                        aet.release();
                                    }
                                }
                                if (at != null) {
                                    at.release();
                                }
                            }
                        } else {
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_AUDIO_TRACK, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit. Once mRender2 is cleared, enableAudio and the focus
                        // listener find no track.
                        am.abandonAudioFocus(focusListener);
                        bundle.mRender2 = null;
                        Log.i(TAG, String.format("thread : %s quit.", getName()));
                        if (qxapm != null) {
                            qxapm.close();
                        }
                    }
                }

            };
        }
        bundle.mThreads.put(type, thread);
    }

    // On the first call, the offset is set so that the first timestamp maps to start: the file's
    // begin second plus its offset, or 0 for live streams. After that, the listener is called only
    // when the mapped second changes. Example: start 1030 and first timestamp 50 give an offset of
    // -980, and timestamp 51 then reports 1031. end is the file duration, or -1 for live streams.
    private static void doCallback(OnProgressChangedListener l, long timeStamp,
                                   VABundle bundle) {
        long start = 0, end = -1;
        StoredFileInfo sfi = bundle.mSfi;
        if (sfi != null) {
            start = sfi.mBeginUTCSecond + sfi.mOffset;
        }
        // The first call sets both fields, so it never calls the listener itself.
        if (bundle.mLastProgressChange == -1) {
            bundle.mTimeStampOffset = timeStamp - start;
        }
        long current = timeStamp - bundle.mTimeStampOffset;
        if (bundle.mLastProgressChange == -1) {
            bundle.mLastProgressChange = current;
        }
        if (current != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = current;
            if (sfi != null) {
                end = sfi.mEndUTCSecond - sfi.mBeginUTCSecond;
            }
            l.onProgressChanged(start, current, end, false);
        }
    }

    // Builds but does not start the producer; nextStep starts it. The thread picks an encoder flag
    // and frame length from the first supported decoder name, records 8000 Hz mono PCM, runs it
    // through the echo processor when one is set, encodes it after a 12-byte header, and offers
    // the frame to the send queue.
    private static void createProducer(final VABundle bundle, int type) {
        Thread thread;
        if (type == THREAD_TYPE_PRODUCER_AUDIO) {
            thread = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {
                    int sampleRateInHz = 8000;
                    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
                            channelConfig, audioFormat);
                    // With no decoder names, or a name not listed below, ERROR_UNKONW_DECODER is
                    // sent and nothing is recorded.
                    ArrayList<String> names = bundle.mSupportedAudioDecoders;
                    if (names == null || names.isEmpty()) {
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }
                    String str = names.get(0);
                    int pcmLen;
                    // The names ending in 10 use 80 samples per frame instead of 480; at 8000 Hz
                    // that is 10 ms instead of 60 ms.
                    if ("ADPCM".equals(str)) {
                        bundle.mAudioEncFlag = 1;
                        pcmLen = 480;
                    } else if ("ADPCM10".equals(str)) {
                        bundle.mAudioEncFlag = 1;
                        pcmLen = 80;
                    } else if ("G711A".equals(str)) {
                        bundle.mAudioEncFlag = 3;
                        pcmLen = 480;
                    } else if ("G711A10".equals(str)) {
                        bundle.mAudioEncFlag = 3;
                        pcmLen = 80;
                    } else if ("G711U".equals(str)) {
                        bundle.mAudioEncFlag = 4;
                        pcmLen = 480;
                    } else if ("G711U10".equals(str)) {
                        bundle.mAudioEncFlag = 4;
                        pcmLen = 80;
                    } else {
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }
                    // API 11 and later use the voice-communication source.
                    int audiosource = Build.VERSION.SDK_INT >= 11
                            ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT;
                    // Twice the minimum size, and at least one frame of 16-bit samples: pcmLen 480
                    // needs 960 bytes.
                    bufferSizeInBytes *= 2;
                    if (bufferSizeInBytes < pcmLen * 2) {
                        bufferSizeInBytes = pcmLen * 2;
                    }
                    int[] avdActive = new int[1];
                    AudioRecord ar = null;
                    try {
                        try {
                            ar = new AudioRecord(audiosource, sampleRateInHz,
                                    channelConfig, audioFormat, bufferSizeInBytes);
                            ar.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_RECORDING, null);
                            }
                            return;
                        }
                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.create();

                        short[] pcm = new short[pcmLen];
                        int[] pOut = {0};
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_SUCCESS, null);
                        }
                        recordLoop:
                        while (shouldConsumerContinue(bundle)) {
                            // The inner loop reads until a full frame of pcmLen samples is
                            // collected or the thread is told to stop; a negative read result ends
                            // recording.
                            int i = 0;
                            while (i != pcmLen) {
                                if (!shouldConsumerContinue(bundle)) {
                                    break;
                                }
                                int len = ar.read(pcm, i, pcmLen - i);
                                if (len < 0) {
                                    break recordLoop;
                                } else {
                                    i += len;
                                }
                            }
                            save2file(pcm);
                            // Encoded only when the enable flag is exactly 1 or greater than 2;
                            // otherwise the captured samples are discarded.
                            if (bundle.mAudioEnableFlag == AUDIO_FRAMEALG_ADPCM || bundle.mAudioEnableFlag > 2) {
                                long start_time = SystemClock.elapsedRealtime();
                                // Buffers come from the shared pool that doWrite refills after
                                // each send. If allocation fails, break leaves the recording loop.
                                ByteBuffer frame = bundle.mFrameCache
                                        .poll();
                                if (frame == null) {
                                    try {
                                        frame = ByteBuffer
                                                .allocate(ENC_DATA_LEN * 2);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        Log.println(e);
                                        break;
                                    }
                                    frame
                                            .order(ByteOrder.LITTLE_ENDIAN);
                                } else {
                                    frame.clear();
                                }
                                // The encoder writes after the header. pOut carries the free space
                                // in and the encoded byte count out.
                                frame.position(FRAME_STORAGE_HEAD_LENGTH);
                                pOut[0] = frame.remaining();
                                QXAPM tXAPM = bundle.mAPM;
                                if (tXAPM != null) {
                                    tXAPM.processStream(pcm, 0, pcm.length, avdActive);
                                }
                                int ret = encoder.encode(pcm, 0,
                                        pcm.length, frame.array(), FRAME_STORAGE_HEAD_LENGTH,
                                        pOut);
                                // The limit is set to the header plus the encoded bytes, the
                                // 12-byte header is written at offset 0, and the position is reset
                                // so sending covers the whole frame.
                                if (ret == 0) {
                                    frame.limit(frame.position()
                                            + pOut[0]);
                                    frame.position(0);
                                    // elapsedRealtime is taken before encoding and truncated to an
                                    // int as the sync timestamp.
                                    int fTime = (int) (System.currentTimeMillis() / 1000);
                                    int mTimestamp = (int) start_time;

                                    frame.putInt(fTime); // UTC time in seconds
                                    frame.putInt(mTimestamp); // timestamp for audio/video sync
                                    frame.put((byte) 1); // data type
                                    frame.put((byte) 0); // main stream
                                    frame.putShort((short) 0); // reserved
                                    frame.position(0);
                                } else {

                                    Log.e("VAHelper", "encoder error ,error code = " + ret);
                                    // On an encoder error the buffer is dropped, not returned to
                                    // the pool.
                                    continue;
                                }

                                if (bundle.mAudioEnableFlag == AUDIO_FRAMEALG_ADPCM || bundle.mAudioEnableFlag > 2) {
                                    // offer drops the frame when 10 are already waiting.
                                    bundle.mSendQueue.offer(frame);
                                }
                            }
                        }
                        // The encoder is closed only when the loop ends normally; the AudioRecord
                        // is stopped and released in the finally block on every path.
                        encoder.close();

                    } finally {
                        if (ar != null) {
                            try {
                                ar.stop();
                                ar.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.i(TAG, String.format("thread : %s quit.", getName()));

                }
            };

        } else {
            thread = new Thread("VIDEO_PRODUCER");
        }
        // Stored under the bundle lock that stop and shouldConsumerContinue use.
        synchronized (bundle) {
            bundle.mThreads.put(type, thread);
        }
    }

    private static void save2file(short[] pcm) {
    }

    // True only when the MediaCodec class loads and hardware decoding was not forbidden in the
    // stream params.
    public static boolean isMediaCodecAvailable(VABundle bundle) {
        boolean NRet = true;
        try {
            Class.forName("android.media.MediaCodec");
            NRet = bundle.mHWDecode;
        } catch (Exception e) {
            e.printStackTrace();
            NRet = false;
        }
        return NRet;
    }

    // Sends a "C_IV_StartKeyFrame" control request without waiting for a reply; any failure is
    // only printed.
    private static void requestIFrame(TSChannel mc, MCHelper.ResInfo res, int streamId) {
        Element root;
        try {
            root = MCHelper.generateCommonCTLRoot(mc, "C_IV_StartKeyFrame", res, streamId);
            MCHelper.requestNoResp(root, (byte) -55, res.getPuid(),
                    mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param bundle
     * @return the mediacodec. maybe null.
     */
    public static Object getMediaCodec(VABundle bundle) {
        return bundle.mMediaCodec;
    }

    // Multiplies the sleep by e to the power of (delay target − backlog) / 1e6. With a 100000 us
    // target, a 40000 us sleep and no backlog, the factor is about 1.105, giving 44207 us; a
    // 1,100,000 us backlog gives about 0.368, or 14715 us.
    private final static long fixSleepTime(long sleepTimeUs, long totalTimestampDifferUs, long delayUs) {
        double diff = delayUs - totalTimestampDifferUs;
        diff /= 1e6;
        double expd = Math.exp(diff);
        return (long) (sleepTimeUs * expd + 0.5);
    }

    /**
     * get XPS data from frame buffer.
     * the data ends where the next zero bytes (0x000000) are seen.
     *
     * @param frame       the frame buffer.
     * @param offset      frame's position value.
     * @param length      frame's position+remaining value.
     * @param dataOut     the buffer that l used to received data.
     * @param outLen      [input]as the dataOut's availability length;<br>[out]as the dataOut's real length
     * @param typeFilters the NAL unit type, 7 for SPS, 8 for PPS.
     * @return operation result.<br><b>0</b> for success;<br><b>-1</b> for not found;<br><b>-2</b> for data is not complete;<br><b>-3</b> for data's size is larger than outLen.
     */
    private static int getXPS(byte[] frame, int offset, int length, byte[] dataOut, int[] outLen, int typeFilters) {
        // Searches for 00 00 01 followed by a byte whose low four bits equal typeFilters, and ends
        // the unit at the next 00 00 00.
        int i, start0 = -1, start1 = -1;
        for (i = offset; i < length - 4; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && 1 == frame[i + 2] && typeFilters == (frame[i + 3] & 0x0f)) {
                start0 = i;
                break;
            }
        }
        if (-1 != start0) {
            // Both loops stop 4 bytes before length, so a unit that runs to the end of the buffer
            // gives -2.
            for (i = start0 + 4; i < length - 4; i++) {
                if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0) {
                    start1 = i;
                    break;
                }
            }
            if (-1 == start1) {
                return -2;
            }
            // The output is one byte longer than the unit because of the leading zero added below.
            if (start1 - start0 + 1 > outLen[0]) {
                return -3;
            }
            // A zero is put in front, so the copy begins with a four-byte start code. A unit at
            // 100 that ends at 130 copies 30 bytes and sets outLen to 31.
            dataOut[0] = 0;
            System.arraycopy(frame, start0, dataOut, 1, start1 - start0);
            outLen[0] = start1 - start0 + 1;
        } else {
            return -1;
        }
        return 0;
    }

    // Tests the byte 16 bytes into the video header, at offset 28. The absolute get leaves the
    // buffer's position unchanged.
    static boolean isH265(ByteBuffer frame) {
        return frame.get(FRAME_STORAGE_HEAD_LENGTH + 16) == 0x06;
    }

    private static boolean isH265(byte[] frame) {
        return frame[FRAME_STORAGE_HEAD_LENGTH + 16] == 0x06;
    }

    // doCallback calls this on the video consumer thread and always passes finished as false.
    public interface OnProgressChangedListener {
        /**
         * callback when progress changed.<br>
         * callback will be execute at <b>background</b>. make sure post it to
         * <b>render thread</b> if you wanna do ui works.
         *
         * @param start    start UTC time in second;
         * @param progress progress in UTC time(start time is zero!);
         * @param length   playback file total duration in second;
         * @param finished indicate whether stream is over
         */
        void onProgressChanged(long start, long progress, long length, boolean finished);
    }

    // State of one session, read and written by the thread calling nextStep, the worker threads
    // and UI callbacks. mThreads, mDecoder and mMp4 changes are guarded by the bundle's own
    // monitor.
    public static class VABundle {
        /**
         * Open while a media scan is pending; saveBitmapInFile connects only when it is null.
         */
        private MediaScannerConnection mScanner;
        /**
         * Cleared by reportVideoError, after which nothing more is sent for this bundle.
         */
        private ResultReceiver mRR;
        private DTC mDTC;
        /**
         * Held as Object and cast to MediaCodec when used; null selects the software path in
         * doRead and in the video consumer.
         */
        private Object mMediaCodec;
        /**
         * Set by the software video consumer; doRead waits for it and hwSnapshot uses it.
         */
        private VideoDecoderLite mDecoder;
        private Context mContext;
        private TSChannel mChannel;
        /**
         * Video target: a TSRenderView, SurfaceView or TextureView; for stored files, whatever
         * object was passed.
         */
        private Object mRender1;
        /**
         * AudioTrack for playback; cleared when the audio consumer exits.
         */
        private Object mRender2;
        private String mPuid;
        private String mToken;
        private String mResType;
        private int mResIdx;
        private String mIP;
        private int mPort;
        private DTC.FrameInfo mFrameInfo;
        /**
         * Pool of reusable frame buffers shared by doRead, both consumers, doWrite and the
         * producer; offer drops buffers when it is full.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache;
        private ArrayBlockingQueue<ByteBuffer> mSendQueue;
        private DTC.FrameInfo mSendFrameInfo;
        private ArrayBlockingQueue<Frame> mVideoFrameQueue;
        private ArrayBlockingQueue<Frame> mAudioFrameQueue;
        /**
         * One of the STEP_ values; only nextStep and doRead advance it, and stop resets it to 0.
         */
        private byte mState;
        private String mFixedIP;
        private int mFixedPort = 0;
        private boolean mPostEmptyPackage;
        private String mFixedToken;
        private byte mStreamType;
        private int mStreamId = 0;
        private boolean mHWDecode = true;
        private String mPrivatePassword;
        private SurfaceHolder.Callback mSurfaceCallback;
        /**
         * A worker keeps running only while it is a value in this map; stop empties it.
         */
        private final SparseArray<Thread> mThreads = new SparseArray<>();
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        private volatile long mLastQueuedTimeUs = 0;
        private Matrix mMatrix;
        private Mp4Recorder mMp4;
        private StoredFileInfo mSfi;
        /**
         * -1 means no frame has been received yet, so the first frame is never reported as a gap.
         */
        private int mCurrentFrameNO = -1;
        private boolean mVideoSurfaceChangedSize = false;

        private byte mScaleMode = 1;

        private boolean mIgnoreEnergy = true;
        private boolean mEndFlagReceived;
        private String mSnapPath;
        /**
         * 0 receive only, 1 call (send only), 2 talk (send and receive).
         */
        private byte mTalk;
        @SuppressWarnings("unused")
        private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        /**
         * At 2 or more, received audio is played; at exactly 1 or above 2, microphone audio is
         * sent.
         */
        private volatile int mAudioEnableFlag = 2;
        /**
         * Microseconds subtracted from each timestamp gap when pacing live video.
         */
        private volatile long mRTFixTimeUs = 0;
        private int mVideoWidth, mVideoHeight;
        private long mLastStatusTimeStampMills;
        /**
         * -1 until doCallback runs for the first time, which sets both fields.
         */
        private long mLastProgressChange = -1;
        private long mTimeStampOffset = -1;
        private OnProgressChangedListener mProgressChangedListener;
        /**
         * Backlog target in microseconds used by fixSleepTime for live video.
         */
        private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;
        private boolean mPushBlankBuffersOnStop;
        private boolean mStartStreamPullMode;
        private QXAPM mAPM;
        private boolean mPreviewEnergyZero = false;
        private ArrayList<String> mSupportedAudioDecoders;
        /**
         * Read by the worker threads without locking.
         */
        protected boolean mPaused = false;
        protected float mSpeed = 1;
        /**
         * Public connect timeout, in milliseconds, checked by nextStep in STEP_DTC_CREATED.
         */
        public long mDTCConnectTimeOutMills = 10000;
    }

    // Software video decoder used by the video consumer. create must run before any decode call,
    // and each decode reuses one output buffer of width × height × 2 bytes.
    static class VideoDecoderLite extends VideoDecoder {
        private byte[] mImageBufferReuse;
        private int[] mSize;
        private Object surface;

        /**
         * A null surface throws before any decoder state is set.
         */
        private void create(int width, int height, Object surface) {
            if (surface == null) {
                throw new NullPointerException("surface is null!");
            }
            this.surface = surface;
            decoder_create(width, height, surface);
            mImageBufferReuse = new byte[width * height * 2];
            mSize = new int[2];
        }

        private void close() {
            decoder_close();
        }


        /**
         * Copies the frame's slice, the output buffer and the dimensions into the reusable
         * parameter object; on result 0 the decoded width and height are written into size.
         */
        protected int decodeFrame(Frame frame, byte[] rgbBuffer, int[] size) {
            VideoDecoder.DecodeParam param = createReusableParam();
            param.buffer = frame.data;
            param.offset = frame.offset;
            param.length = frame.length;
            param.imgRGB = rgbBuffer;
            param.out_offset = 0;
            param.out_length = rgbBuffer.length;
            param.width = frame.width;
            param.height = frame.height;
            param.h265 = frame.h265;
            int NRet = decoder_decode(param);
            if (NRet == 0) {
                size[0] = param.width;
                size[1] = param.height;
            }
            return NRet;
        }

        /**
         * Decodes into the reused buffer and ignores the result code. An exception is logged and
         * rethrown, and in the consumer thread it reaches the uncaught handler that calls
         * reportVideoError.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        protected void decodeAndSnapAndDisplay(Frame frame, VABundle bundle) {
            try {
                decodeFrame(frame, mImageBufferReuse, mSize);
            } catch (Exception e) {
                Log.println(e);
                Log.w(TAG, String.format("frame:%s,nImageBufferReuse:%s", String.valueOf(frame == null),
                        String.valueOf(mImageBufferReuse == null)));
                throw e;
            }
        }
    }
}
