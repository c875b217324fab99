package com.melraro.va.libs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Software H.264 decoder, handing on to JCodec: decodes one frame into RGB565 and draws it on the
 * surface. There is no H.265 decoder here.
 */
public class VideoDecoder {
    public static final int ERROR_DECODE = -1;
    public static final int ERROR_NOT_SUPPORTED = -2;
    public static final int ERROR_BUFFER_TOO_SMALL = -3;

    public static class DecodeParam {
        public byte[] buffer;
        public int offset;
        public int length;
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
        public int h265;
    }

    private H264Decoder mDecoder;
    private byte[][] mPlanes;
    private Surface mSurface;
    private Bitmap mBitmap;
    private DecodeParam mParam;

    protected void decoder_create(int width, int height, Object surface) {
        mDecoder = new H264Decoder();
        mPlanes = planesFor(width, height);
        mSurface = (Surface) surface;
    }

    private static byte[][] planesFor(int width, int height) {
        return Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
    }

    public void reCreate2(Object surface) {
        mSurface = (Surface) surface;
    }

    protected DecodeParam createReusableParam() {
        if (mParam == null) {
            mParam = new DecodeParam();
        }
        return mParam;
    }

    /**
     * @return 0 with imgRGB, width and height set and the picture drawn, or an error code.
     */
    protected int decoder_decode(DecodeParam param) {
        if (param.h265 != 0) {
            return ERROR_NOT_SUPPORTED;
        }
        if (mPlanes == null || mPlanes[0].length < param.width * param.height) {
            mPlanes = planesFor(param.width, param.height);
        }
        Picture pic = mDecoder.decodeFrame(ByteBuffer.wrap(param.buffer, param.offset, param.length), mPlanes);
        if (pic == null) {
            return ERROR_DECODE;
        }
        int w = pic.getCroppedWidth();
        int h = pic.getCroppedHeight();
        if (param.out_length < w * h * 2 || param.imgRGB.length - param.out_offset < w * h * 2) {
            return ERROR_BUFFER_TOO_SMALL;
        }
        toRGB565(pic, w, h, param.imgRGB, param.out_offset);
        param.width = w;
        param.height = h;
        draw(param.imgRGB, param.out_offset, w, h);
        return 0;
    }

    private static void toRGB565(Picture pic, int w, int h, byte[] out, int offset) {
        byte[] py = pic.getPlaneData(0);
        byte[] pu = pic.getPlaneData(1);
        byte[] pv = pic.getPlaneData(2);
        int stride = pic.getPlaneWidth(0);
        int cstride = pic.getPlaneWidth(1);
        int o = offset;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y >> 1) * cstride + (x >> 1);
                int yy = py[y * stride + x] + 128;
                int u = pu[c];
                int v = pv[c];
                int r = clip(yy + ((91881 * v) >> 16));
                int g = clip(yy - ((22554 * u + 46802 * v) >> 16));
                int b = clip(yy + ((116130 * u) >> 16));
                int rgb = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                out[o++] = (byte) rgb;
                out[o++] = (byte) (rgb >> 8);
            }
        }
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private void draw(byte[] rgb, int offset, int w, int h) {
        Surface surface = mSurface;
        if (surface == null || !surface.isValid()) {
            return;
        }
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        }
        mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb, offset, w * h * 2));
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    protected void decoder_close() {
        mDecoder = null;
        mPlanes = null;
        mSurface = null;
        mBitmap = null;
    }
}
