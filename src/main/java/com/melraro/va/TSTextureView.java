/*
 * TextureView used as a video render target. It installs one listener of its own, which keeps the
 * view's Surface in step with the SurfaceTexture and forwards each callback to listeners added
 * through register and unregister. Video size and scale mode feed onMeasure, which stretches one
 * side to keep the video's aspect ratio.
 */
package com.melraro.va;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;

/**
 * A TextureView that video is drawn on. It keeps one SurfaceTextureListener of its own and passes
 * each call on to the listeners registered with it, and it sizes itself by the scale mode.
 */
public class TSTextureView extends TextureView implements TSRenderView {
    /**
     * Guarded by its own lock, because registration and callbacks can come from different threads.
     */
    private final ArrayList<SurfaceTextureListener> mListeners = new ArrayList<>();
    private Surface mSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * With no other mode set, the height is fixed and the width follows the video's aspect ratio.
     */
    private byte mScaleMode = VAHelper.SCALE_MODE_FIX_HEIGHT;

    public TSTextureView(Context context) {
        this(context, null);
    }

    public TSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The examples call getSurfaceTextureListener and get this listener, so they drive the
        // Surface creation and forwarding below.
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface is made before forwarding, so forwarded listeners can already read
                // it through getSurface.
                mSurface = new Surface(surface);
                for (SurfaceTextureListener l : listeners()) {
                    l.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                for (SurfaceTextureListener l : listeners()) {
                    l.onSurfaceTextureSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The result is the AND of all listener answers: true with no listeners, false if
                // any one returns false. False tells TextureView to keep the SurfaceTexture, while
                // the Surface is released either way.
                boolean release = true;
                for (SurfaceTextureListener l : listeners()) {
                    release &= l.onSurfaceTextureDestroyed(surface);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return release;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                for (SurfaceTextureListener l : listeners()) {
                    l.onSurfaceTextureUpdated(surface);
                }
            }
        });
    }

    /**
     * A copy taken under the lock lets callbacks run unlocked, and lets listeners register or
     * unregister during a callback without disturbing the loop.
     */
    private SurfaceTextureListener[] listeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new SurfaceTextureListener[0]);
        }
    }

    public void registerSurfaceTextureListener(SurfaceTextureListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterSurfaceTextureListener(SurfaceTextureListener listener) {
        synchronized (mListeners) {
            // Removes one occurrence, so a listener registered twice keeps getting one forwarded
            // call.
            mListeners.remove(listener);
        }
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    @Override
    public void setScaleMode(byte mode) {
        mScaleMode = mode;
    }

    @Override
    public byte getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for AT_MOST or EXACTLY, and the video size only when
        // unspecified.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Skipped until both video dimensions are known, which also avoids dividing by zero.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mScaleMode == VAHelper.SCALE_MODE_FIX_WIDTH) {
                // Example: width 1280 with 640x480 video gives height 1280 * 480 / 640 = 960.
                height = width * mVideoHeight / mVideoWidth;
            } else if (mScaleMode == VAHelper.SCALE_MODE_FIX_HEIGHT) {
                // Example: height 720 with 640x480 video gives width 720 * 640 / 480 = 960. Any
                // other mode keeps both spec sizes.
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * A listener with empty methods, to override only those wanted.
     */
    public static class SurfaceTextureListenerAdapter implements SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true keeps the adapter from blocking the release in the AND above.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
