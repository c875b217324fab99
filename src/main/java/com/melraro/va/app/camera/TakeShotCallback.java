package com.melraro.va.app.camera;

import android.graphics.Bitmap;

/**
 * Gets one preview frame as a bitmap.
 */
public interface TakeShotCallback {
    void onOneShot(Bitmap bitmap);
}
