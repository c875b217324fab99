package com.melraro.va;

import android.view.Surface;

/**
 * A view that video is drawn on.
 */
public interface TSRenderView {
    Surface getSurface();

    void setVideoSize(int width, int height);

    void setScaleMode(byte mode);

    byte getScaleMode();

    int getWidth();

    void requestLayout();
}
