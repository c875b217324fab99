package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melraro.va.StreamParam;

/**
 * A thread that renders one camera's stream. It holds the stream's parameters and the data
 * channel mode: mDTCFlag below 2 starts the stream in pull mode until the stored expire-time.
 */
public class RendThread extends Thread {
    public static final String EXTRA_STREAM_ID = "stream-id";

    protected final Context mContext;
    protected final StreamParam mParam = new StreamParam();
    protected int mStreamId;
    protected int mDTCFlag;
    /**
     * Kept per puid: dtc-flag and expire-time.
     */
    protected final SharedPreferences mPullModePref;

    public RendThread(Context context, String name, String puid, Intent intent) {
        super(name);
        mContext = context;
        mStreamId = intent.getIntExtra(EXTRA_STREAM_ID, 0);
        mPullModePref = context.getSharedPreferences("pull-mode-" + puid, Context.MODE_PRIVATE);
        mDTCFlag = mPullModePref.getInt("dtc-flag", 2);
        init();
    }

    /**
     * Fills mParam; runs once, from the constructor.
     */
    protected void init() {
    }

    protected void initPullMode() {
        if (System.currentTimeMillis() > mPullModePref.getLong("expire-time", 0)) {
            mDTCFlag = 2;
        }
        mParam.setBoolean("start-stream-pull-mode", mDTCFlag < 2);
    }
}
