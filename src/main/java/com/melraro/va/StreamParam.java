/*
 * Typed get and set access to stream options, all stored in one Bundle.
 */
package com.melraro.va;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * The parameters of one stream, kept in a Bundle.
 */
public class StreamParam {
    /**
     * Each getter returns its default, or null for strings and parcelables, when the key is
     * absent.
     */
    private final Bundle mBundle = new Bundle();

    public int getInteger(String key, int defaultValue) {
        return mBundle.getInt(key, defaultValue);
    }

    public void setInteger(String key, int value) {
        mBundle.putInt(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return mBundle.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return mBundle.getString(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mBundle.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    public Parcelable getParcelable(String key) {
        return mBundle.getParcelable(key);
    }

    /**
     * VAExample stores its ResultReceiver here under "result-receiver".
     */
    public void setParcelable(String key, Parcelable value) {
        mBundle.putParcelable(key, value);
    }
}
