/*
 * Plays one camera's live stream on a TV screen, with the camera described by a JSON object passed
 * in the launching intent. Once the texture view has a surface, a worker thread checks the user's
 * package deadline over HTTP, opens an MC connection, may join a socket.io room, and then runs
 * VAHelper steps until it is stopped. Outcomes reach the UI thread through a ResultReceiver, which
 * shows dialogs or toasts and reports the time to the first frame. The activity and the worker
 * share mVideoThread, mBundle, mSocket and mCamera, and setting mVideoThread to null is what ends
 * the worker's loops. stopPlay joins the old worker before any new startPlay, so one worker at a
 * time drives the view.
 */
package com.melraro.android.aikanbaobei.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melraro.channel.MC;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.RendThread;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PlaybackOverlayActivity extends Activity {

    /**
     * Names the intent extra that holds the camera as JSON text; onCreate and onNewIntent parse it
     * into mCamera.
     */
    public static final String KEY_CAMERA = "key-camera";
    public static final String KEY_PHONE = "key_phone";
    /**
     * These keys are looked up in mCamera, not in the intent: address, port, id, Base64-encoded
     * password and ep go to MC, and KEY_PHONE fills the deadline URL.
     */
    public static final String KEY_ADDRESS = "icvs2_host";
    public static final String KEY_PORT = "icvs2_port";
    public static final String KEY_USR = "icvs2_id";
    public static final String KEY_PWD = "icvs2_password";
    public static final String KEY_EP = "icvs2_ep";
    public static final String KEY_CAMERA_NAME = "key_camera";
    /**
     * Resource index and puid read from mCamera and passed to every VAHelper.start call.
     */
    public static final String KEY_IDX = "extra_res_idx";
    public static final String KEY_PUID = "extra_puid";
    /**
     * Replaced on each new intent. It is read by the worker thread and also updated by the
     * socket's played_times listener.
     */
    private JSONObject mCamera;

    /**
     * Activity-local result codes, handled in the same switch as the VAHelper codes in
     * onReceiveResult.
     */
    private static final int RESULT_AVAILABILITY = 100;
    private static final int RESULT_ERROR = 101;

    private static final String TAG = "PlaybackOverlayActivity";

    private TSTextureView mVideoView;
    /**
     * Non-null while a play is wanted. stopPlay clears it before joining, and the worker tests it
     * to decide whether to keep going.
     */
    private PlayVideoAsyncTask mVideoThread;
    /**
     * Set to null in onDestroy so that late results from the worker are dropped.
     */
    private ResultReceiver mVideoResultReceiver;
    private AlertDialog mPlayErrorAlertDialog;

    /**
     * Stays true until the first displayed frame in this activity's life. onNewIntent does not
     * reset it, so the snapshot and PLAY_DURATION happen once per activity instance.
     */
    boolean mFirstLoop = true;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;
    /**
     * Current VAHelper session. The worker creates and replaces it, the UI reads it for the
     * snapshot, and the worker's finally block clears it.
     */
    private VAHelper.VABundle mBundle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playback_controls);

        try {
            // If the extra is not valid JSON, the exception is printed and neither the receiver
            // nor the views are set up, so no play starts.
            mCamera = new JSONObject(getIntent().getStringExtra(KEY_CAMERA));

            initVideoResultReceiver();

            loadViews();

            // Starting point for the PLAY_DURATION measurement, taken when the activity is
            // created.
            mUserWaittingMillis = System.currentTimeMillis();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog that is reused for codec and unknown errors. It also builds a receiver whose
     * Handler is created on the UI thread here, so onReceiveResult always runs on that thread
     * whatever thread sent the result.
     */
    private void initVideoResultReceiver() {

        mPlayErrorAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_occurs_during_play)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();

        mVideoResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, final Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // onDestroy nulls this field, so any result delivered after destruction is
                // ignored.
                if (mVideoResultReceiver == null) {
                    return;
                }

                switch (resultCode) {
                    case VAHelper.ERROR_VIDEO_DISPLAYED:
                        // The first frame is on screen, so the loading spinner that start() showed
                        // is hidden.
                        findViewById(android.R.id.progress).setVisibility(View.GONE);
                        if (mFirstLoop) {
                            PlaybackOverlayActivity.this.setResult(Activity.RESULT_OK);
                            final VAHelper.VABundle bundle = PlaybackOverlayActivity.this.mBundle;


                            // The snapshot is taken 1000 ms later and skipped if stopPlay ran in
                            // the meantime. For camera_index 3 it is written to 3.jpg in the app's
                            // pictures directory, the same file loadViews shows as the background.
                            if (bundle != null) {
                                // take a snapshot of the playing video for the background image
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mVideoThread != null) {
                                            VAHelper.postSnap(bundle, new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), PlaybackOverlayActivity.this.mCamera.optInt("camera_index") + ".jpg").getPath());
                                        }
                                    }
                                }, 1000);
                            }

                            mFirstLoop = false;

                            // Copied to a local because the worker thread can set mSocket to null
                            // at any moment.
                            Socket socket = mSocket;
                            if (socket != null) {
                                try {
                                    // Copies mCamera through its JSON text, so the added keys do
                                    // not end up in mCamera itself.
                                    JSONObject data = new JSONObject(String.valueOf(mCamera));
                                    // Created at 10,000 ms with the first frame at 12,500 ms gives
                                    // a duration of 2500.
                                    data.putOpt("duration", System.currentTimeMillis() - mUserWaittingMillis);
                                    data.putOpt("model", Build.MODEL);
                                    data.putOpt("version", Build.VERSION.SDK_INT);
                                    socket.emit("PLAY_DURATION", data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case VAHelper.ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR:
                    case VAHelper.ERROR_PLAY_VIDEO_UNKNOWN_ERROR:
                        // The check keeps repeated errors from reopening the dialog. Its OK button
                        // finishes the activity.
                        if (!mPlayErrorAlertDialog.isShowing()) {
                            String crashMsg = resultData != null ? resultData.getString("extra-crash-msg") : null;
                            // With crash text present the message becomes the base error string, a
                            // newline, then that text; otherwise only the base string.
                            crashMsg = crashMsg != null ? String.format("%s\n%s", getString(R.string.error_occurs_during_play), crashMsg) : getString(R.string.error_occurs_during_play);
                            mPlayErrorAlertDialog.setMessage(crashMsg);
                            mPlayErrorAlertDialog.show();
                        }
                        // Playback is stopped even when the dialog was already showing.
                        stopPlay();
                        break;
                    // Sent when the socket raises "availability". Play is stopped first, and OK on
                    // the fixed message finishes the activity.
                    case RESULT_AVAILABILITY:
                        stopPlay();
                        new AlertDialog.Builder(PlaybackOverlayActivity.this).setMessage("该时段不允许观看视频。").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PlaybackOverlayActivity.this.finish();
                            }
                        }).show();
                        break;
                    case RESULT_ERROR:
                        // RESULT_ERROR comes from the worker's finally block with "errcode" and
                        // "msg" keys. A non-empty server message takes precedence over the code.
                        final String msg = resultData.getString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            new AlertDialog.Builder(PlaybackOverlayActivity.this).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PlaybackOverlayActivity.this.finish();
                                }
                            }).show();
                        } else {
                            int errcode = resultData.getInt("errcode", 0);
                            // The worker sets 2 when the server time is after the expiry time.
                            // That case gets a fixed dialog that finishes the activity.
                            if (errcode == 2) {
                                new AlertDialog.Builder(PlaybackOverlayActivity.this).setMessage("您的套餐已经过期，请购买套餐后再试\n现在仅支持在手机app上购买套餐。").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PlaybackOverlayActivity.this.finish();
                                    }
                                }).show();
                                break;
                            }
                            // Any other code is turned into text by DisplayFilter and shown as a
                            // toast, and the activity stays open.
                            Toast t = Toast.makeText(PlaybackOverlayActivity.this, String.format("%s",DisplayFilter.translate(PlaybackOverlayActivity.this, errcode)), Toast.LENGTH_LONG);
                            t.show();
                        }
                        break;
                    default:
                }

            }
        };
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Play, pause and play/pause keys are consumed here without any action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void loadViews() {
        mVideoView = (TSTextureView) findViewById(R.id.videoView);
        // Non-opaque so the background snapshot behind the view shows until frames arrive.
        mVideoView.setOpaque(false);
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);


        mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface becoming available is what first starts play.
                // PlayVideoAsyncTask.start throws if there is no surface yet.
                startPlay();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Stops and joins the worker before the surface goes away. Returning true lets the
                // view release the SurfaceTexture.
                stopPlay();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };

        mVideoView.registerSurfaceTextureListener(mSurfaceTextureListener);


        // Shows the last snapshot taken for this camera while the stream loads.
        ImageView backgroundHolder = (ImageView) findViewById(R.id.screen_background);
        Glide.with(this)
                .load(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mCamera.optInt("camera_index") + ".jpg"))
                .crossFade()
                .into(backgroundHolder);
    }

    /**
     * Builds a fresh worker each time, because a thread object can be started only once.
     */
    private void startPlay() {
        mVideoThread = new PlayVideoAsyncTask();
        mVideoThread.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the new camera.
        setIntent(intent);
        try {
            mCamera = new JSONObject(getIntent().getStringExtra(KEY_CAMERA));

            ImageView backgroundHolder = (ImageView) findViewById(R.id.screen_background);
            Glide.with(this)
                    .load(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mCamera.optInt("camera_index") + ".jpg"))
                    .into(backgroundHolder);

            // Joins the old worker first, so its finally block runs before a new worker exists.
            stopPlay();
            // without a surface, the surface listener starts the play once it is available
            if (mVideoView.getSurface() != null) startPlay();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that surface callbacks stop starting or stopping play after destruction.
        if (mSurfaceTextureListener != null) {
            mVideoView.unregisterSurfaceTextureListener(mSurfaceTextureListener);
            mSurfaceTextureListener = null;
        }

        mVideoResultReceiver = null;
        super.onDestroy();

    }

    /**
     * Clears the field before cancelling so the worker's loops see null and exit. cancel then
     * interrupts and joins on the caller's thread, which blocks until the worker has finished its
     * cleanup.
     */
    private void stopPlay() {
        PlayVideoAsyncTask t = mVideoThread;
        if (t != null) {
            mVideoThread = null;
            try {
                t.cancel(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Published by the worker once the socket is connected, read by the UI and by handleErrorCode,
     * and cleared in the worker's finally block.
     */
    private Socket mSocket;

    /**
     * Can be called from any thread. Delivery happens on the receiver's UI-thread Handler, and the
     * call does nothing once onDestroy has run.
     */
    private void sendResult(int code, Bundle b) {
        ResultReceiver r = mVideoResultReceiver;
        if (r != null) r.send(code, b);
    }

    /**
     * Set in onCreate and subtracted from the time of the first displayed frame.
     */
    private long mUserWaittingMillis;

    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();

    }

    /**
     * Worker built on RendThread with the "VIDEO" tag, the camera's puid and an empty Intent. Its
     * run method does all network and decoding work off the UI thread.
     */
    class PlayVideoAsyncTask extends RendThread {
        public static final String TAG = "PlayVideoAsyncTask";
        /**
         * Set only after the connection is up and its loop has started, so the finally block stops
         * and deletes it only in that case.
         */
        private MC mMC;

        public PlayVideoAsyncTask() {
            super(PlaybackOverlayActivity.this, "VIDEO", mCamera.optString("puid"), new Intent());
        }


        @Override
        public synchronized void start() {
            // Fails fast without a surface. onNewIntent checks for the surface before calling
            // startPlay for this reason.
            if (mVideoView.getSurface() == null) {
                throw new NullPointerException();
            }
            super.start();
            // The spinner is shown here and hidden either on the first frame or in cancel.
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }


        protected void init() {
            super.init();
            PreferenceManager.getDefaultSharedPreferences(mContext);
            // Sets a video delay of 100 * 1000 = 100000 and stores the activity's receiver in
            // mParam, which is handed to every VAHelper.start.
            mParam.setInteger("video-delay", 100 * 1000);
            mParam.setParcelable("result-receiver", mVideoResultReceiver);
        }

        /**
         * Interrupts only a live thread but always joins, so it returns only after run has
         * finished. It then hides the spinner on the calling thread.
         */
        public void cancel(boolean mayInterruptIfRunning) throws InterruptedException {
            if (mayInterruptIfRunning) {
                if (isAlive()) {
                    this.interrupt();
                }
            }
            this.join();
            findViewById(android.R.id.progress).setVisibility(View.GONE);
        }

        /**
         * Reports every non-zero step result as PLAY_ERROR when a socket is connected. The boolean
         * decides what run does next: true ends play, false restarts the session.
         */
        private boolean handleErrorCode(int result) {
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    JSONObject data = new JSONObject(String.valueOf(mCamera));
                    data.putOpt("error", result);
                    data.putOpt("model", Build.MODEL);
                    data.putOpt("version", Build.VERSION.SDK_INT);
                    socket.emit("PLAY_ERROR", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Codes strictly between 2000 and 3000 or between -3000 and -2000 are final, except
            // -2206. For example 2500 returns true, while -2206 or -4007 return false.
            return result != -2206 &&
                    (
                            (result > 2000 && result < 3000) ||
                                    (result < -2000 && result > -3000))
                    ;
        }

        /**
         * result ends up as the code reported to the UI, errorMsg holds the server's message, and
         * crashFlag marks an unexpected exception for the crash report.
         */
        public void run() {


            int result = 0;
            boolean crashFlag = false;
            Throwable crashedEx = null;
            String errorMsg = null;
            Socket socket = null;
            try {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                // With no connected network nothing is attempted, and result 101 is reported, the
                // same value an IOException gives.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    String url = String.format("http://www.service.example/node/api/user/%s/package_deadline", mCamera.optString(KEY_PHONE));
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    // A blocking call, which is acceptable here because it runs on the worker
                    // thread.
                    Response response = TheApp.HTTP_CLIENT.newCall(request).execute();
                    int code = response.code();
                    if (code == 200) {
                        JSONObject data = new JSONObject(response.body().string());
                        // A non-zero server errcode stays in result and its msg is reported from
                        // the else branch below.
                        if ((result = data.optInt("errcode")) == 0) {
                            int user_index = data.optInt("index");
                            String expireTime = data.getString("expiretime");
                            String todayStr = data.getString("servertime");
                            Calendar today = Calendar.getInstance();
                            Calendar expire = Calendar.getInstance();
                            try {
                                // Both times come from the server and use the same pattern, so the
                                // device clock plays no part in the expiry check.
                                today.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(todayStr));
                                expire.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireTime));

                                if (today.after(expire)) {
                                    result = 2;
                                    // Returning runs the finally block, which reports errcode 2
                                    // and so produces the expiry dialog.
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Log.i(TAG, "parse expireTime:");
                                Log.println(e);
                            }


                            // Skips connecting when stopPlay has already run during the HTTP
                            // request.
                            if (mVideoThread != null) {
                                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                // Keeps the last 16 characters, so a 20-character name loses its
                                // first 4. The MC client name, model followed by version, is
                                // therefore at most 32 characters.
                                if (versionName.length() > 16) {
                                    versionName = versionName.substring(versionName.length() - 16);
                                }


                                String model = Build.MODEL;
                                if (model.length() > 16) {
                                    model = model.substring(model.length() - 16);
                                }
                                MC mc = new MC(mContext.getApplicationContext(),
                                        mCamera.optString(KEY_ADDRESS), mCamera.optInt(KEY_PORT),
                                        mCamera.optString(KEY_USR), Base64.decode(mCamera.optString(KEY_PWD), Base64.NO_WRAP),
                                        mCamera.optString(KEY_EP),
                                        String.format("%s%s", model, versionName),
                                        mCamera.optBoolean("key-fixed-address"));
                                result = mc.create();
                                Log.i(TAG, "mc create result : " + result);

                                // poll the connect status while the connection is still pending
                                while (true) {
                                    if (result == 3001) {
                                        Thread.sleep(100);
                                    }
                                    result = mc.getConnectStatus();
                                    if (result == 3001 && mVideoThread != null) {
                                        continue;
                                    }
                                    if (result != 0) {
                                        Log.i(TAG, "mc getConnectStatus result : " + result);
                                        mc.delete();
                                        return;
                                    }
                                    break;
                                }
                                // mMC is assigned only after startLoop, so the finally block's
                                // stopLoop always matches a started loop.
                                mc.startLoop();
                                mMC = mc;
                                String platform = mCamera.optString("platform");
                                if (!TextUtils.isEmpty(platform)) {
                                    // The socket URL is the camera's platform base plus camera_id,
                                    // u_id from the deadline reply, and model=TV.
                                    platform = platform + "/camera_discuss_realtime?camera_id=" + mCamera.optInt("camera_index") + "&u_id=" + user_index + "&model=TV";
                                    Log.d(TAG, "connect to socketio with uri: " + platform);

                                    final IO.Options opt = new IO.Options();
                                    // forceNew gives each play its own connection instead of a
                                    // shared manager.
                                    opt.forceNew = true;
                                    socket = IO.socket(platform, opt);
                                    socket.on("availability", new Emitter.Listener() {
                                        @Override
                                        public void call(Object... args) {
                                            PlaybackOverlayActivity.this.sendResult(RESULT_AVAILABILITY, null);
                                        }
                                    }).on("played_times", new Emitter.Listener() {
                                        @Override
                                        public void call(Object... args) {
                                            try {
                                                // Stores the count in mCamera and in every
                                                // "current-configures" entry with the same
                                                // camera_index, then saves the array. A non-numeric
                                                // count or bad JSON is logged and ignored.
                                                mCamera.put("played_times", Integer.parseInt(String.valueOf(args[0])));
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PlaybackOverlayActivity.this);
                                                String current_configures = pref.getString("current-configures", "[]");
                                                JSONArray array = new JSONArray(current_configures);
                                                for (int i = 0; i < array.length(); i++) {
                                                    JSONObject jo = array.getJSONObject(i);
                                                    if (jo.optInt("camera_index") == mCamera.optInt("camera_index")) {
                                                        jo.put("played_times", Integer.parseInt(String.valueOf(args[0])));
                                                    }
                                                }
                                                pref.edit().putString("current-configures", array.toString()).apply();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    socket.connect();
                                    // Published only after connect. The local reference is kept so
                                    // the finally block can disconnect even after mSocket is
                                    // cleared.
                                    mSocket = socket;
                                }


                                mParam.setInteger("stream-id", mStreamId);

                                initPullMode();

                                // Creates a session when none exists, then advances it one step
                                // per pass until stopPlay clears mVideoThread.
                                while (mVideoThread != null) {
                                    VAHelper.VABundle bundle = mBundle;
                                    if (bundle == null) {
                                        bundle = PlaybackOverlayActivity.this.mBundle =
                                                VAHelper.start(mContext, mVideoView,
                                                        mCamera.optString(KEY_PUID),
                                                        "IV", mCamera.optInt(KEY_IDX), mc, mParam);
                                    }
                                    try {
                                        result = VAHelper.nextStep(bundle);
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                        // Clears any pending interrupt before stopping the
                                        // session.
                                        Thread.interrupted();
                                        VAHelper.stop(bundle);
                                        bundle = PlaybackOverlayActivity.this.mBundle = null;
                                        switch ((mDTCFlag--)) {
                                            case 2:
                                                Calendar c = Calendar.getInstance();
                                                c.add(Calendar.DAY_OF_YEAR, 3);
                                                mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                                break;
                                        }
                                        initPullMode();
                                        continue;
                                    }

                                    // 4001 is treated as no data yet: sleep 10 ms and try again.
                                    if (result == 4001) {
                                        Thread.sleep(10);
                                        result = 0;
                                    } else if (result != 0) {
                                        Log.w(TAG, String.format("nextStep result %d", result));
                                        // For a non-final code, wait one second and restart the
                                        // session. With -4007 and mDTCFlag at 2, the flag becomes
                                        // 1 and is saved with the three-day expiry before pull
                                        // mode is set up again.
                                        if (!handleErrorCode(result)) {
                                            Thread.sleep(1000);

                                            if (result >= -4010 && result <= -4005 && mDTCFlag >= 2) {
                                                switch ((mDTCFlag--)) {
                                                    case 2:
                                                        Calendar c = Calendar.getInstance();
                                                        c.add(Calendar.DAY_OF_YEAR, 3);
                                                        mPullModePref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", c.getTimeInMillis()).commit();
                                                        break;
                                                }
                                            }
                                            initPullMode();
                                            Thread.interrupted();
                                            VAHelper.stop(mBundle);
                                            mBundle = VAHelper.start(mContext, mVideoView,
                                                    mCamera.optString(KEY_PUID),
                                                    "IV", mCamera.optInt(KEY_IDX), mc, mParam);
                                            continue;
                                        }
                                        // A final code leaves the loop and is kept in result for
                                        // the report.
                                        break;
                                    }
                                }
                            }
                        } else {
                            errorMsg = data.optString("msg");
                        }
                    } else {
                        // A non-200 HTTP status, such as 500, is reported as the errcode.
                        result = code;
                    }
                } else {
                    result = 101;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure during the request or the connection is reported as 101.
                result = 101;
            } catch (Exception e) {
                // Any other exception takes the crash path instead of the RESULT_ERROR path.
                crashFlag = true;
                crashedEx = e;
                Log.println(e);
            } finally {
                // Cleared before disconnecting so the UI stops emitting on a socket that is
                // closing.
                mSocket = null;
                if (socket != null) socket.disconnect();
                if (mMC != null) {
                    try {
                        mMC.stopLoop();
                        mMC.delete();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mMC = null;
                }
                // Nothing is reported once the activity is finishing.
                if (isFinishing()) {
                    // the user left: nothing is reported
                } else if (crashFlag) {
                    if (mBundle != null) {
                        VAHelper.reportVideoError(mBundle, crashedEx);
                    }
                } else {
                    // After stopPlay mVideoThread is null, and stopPlay joins before any new
                    // worker exists, so a cancelled run reports nothing.
                    if (mVideoThread != null) {
                        Bundle b = new Bundle();
                        b.putInt("errcode", result);
                        b.putString("msg", errorMsg);
                        PlaybackOverlayActivity.this.sendResult(RESULT_ERROR, b);
                    }
                }
                try {
                    // Stops the last session in every case, after reporting, so a crash report can
                    // still use the live bundle.
                    VAHelper.VABundle bundle = mBundle;
                    if (bundle != null) {
                        // cleared first, so a bundle whose stop throws is not reused by the next play
                        mBundle = null;
                        Thread.interrupted();
                        VAHelper.stop(bundle);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
