/*
 * Stand-in for the audio processing module (echo cancelling, noise suppression, voice activity),
 * which can't be had: samples pass through unchanged, and voice activity comes from their energy.
 */
package com.melraro.va;

import android.os.Parcel;
import android.os.Parcelable;

public class QXAPM implements Parcelable {
    private static final int VOICE_LEVEL = 32;
    private int[] mConfig;

    public QXAPM() {
    }

    public int creat(int[] config) {
        mConfig = config.clone();
        return 0;
    }

    /**
     * Takes the played-out samples that echo cancelling would subtract; nothing to do here.
     */
    public int analyzeReverseStream(short[] pcm, int offset, int length) {
        return 0;
    }

    /**
     * Leaves the samples as they are; vad[0] is 1 when their mean level shows a voice.
     */
    public int processStream(short[] pcm, int offset, int length, int[] vad) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += Math.abs(pcm[i]);
        }
        vad[0] = length > 0 && sum / length >= VOICE_LEVEL ? 1 : 0;
        return 0;
    }

    public void close() {
        mConfig = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(mConfig);
    }

    public static final Creator<QXAPM> CREATOR = new Creator<QXAPM>() {
        @Override
        public QXAPM createFromParcel(Parcel in) {
            QXAPM apm = new QXAPM();
            apm.mConfig = in.createIntArray();
            return apm;
        }

        @Override
        public QXAPM[] newArray(int size) {
            return new QXAPM[size];
        }
    };
}
