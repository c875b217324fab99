/*
 * Decodes one compressed frame per decoder_decode call, turns it into RGB565 in the caller's
 * buffer and draws it stretched over the whole surface. decoder_create must run first, because it
 * sets up the H.264 decoder and the surface. The HEVC context, packet and frame are made on the
 * first H.265 frame and kept until decoder_close. Both paths end in toRGB565 and then drawn, which
 * writes the picture's size back into the param. reCreate2 changes only the surface, and
 * createReusableParam hands out one shared DecodeParam.
 */
package com.melraro.va.libs;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_HEVC;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_unref;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Software video decoder: decodes one frame into RGB565 and draws it on the surface. H.264 hands
 * on to JCodec, H.265 to FFmpeg's HEVC decoder.
 */
public class VideoDecoder {
    public static final int ERROR_DECODE = -1;
    public static final int ERROR_NOT_SUPPORTED = -2;
    public static final int ERROR_BUFFER_TOO_SMALL = -3;

    /**
     * One decode's input and output: buffer, offset and length hold the compressed frame. imgRGB
     * from out_offset gives out_length bytes of room. width and height are set on success, and a
     * nonzero h265 picks the HEVC path.
     */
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
    private AVCodecContext mHevc;
    private AVPacket mPacket;
    private AVFrame mFrame;
    // the HEVC picture's planes, copied out of FFmpeg and kept for the next frame
    private final byte[][] mYuv = new byte[3][0];
    /**
     * JCodec's output planes, sized for 16-aligned dimensions and reused from frame to frame.
     */
    private byte[][] mPlanes;
    private Surface mSurface;
    private Bitmap mBitmap;
    private DecodeParam mParam;

    /**
     * Sets mDecoder, which the H.264 path of decoder_decode uses without a null check, so this
     * call must come before decoding.
     */
    protected void decoder_create(int width, int height, Object surface) {
        mDecoder = new H264Decoder();
        mPlanes = planesFor(width, height);
        mSurface = (Surface) surface;
    }

    private static byte[][] planesFor(int width, int height) {
        // Rounds each side up to a multiple of 16. For example, 1920x1080 gets planes for
        // 1920x1088.
        return Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
    }

    public void reCreate2(Object surface) {
        mSurface = (Surface) surface;
    }

    /**
     * Returns the same object on every call, so each decode overwrites the width and height left
     * by the one before.
     */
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
            return decodeH265(param);
        }
        // The planes are remade when the param's size needs more luma samples than the first plane
        // holds.
        if (mPlanes == null || mPlanes[0].length < param.width * param.height) {
            mPlanes = planesFor(param.width, param.height);
        }
        // JCodec decodes into mPlanes. A null result means no picture came out of this data.
        Picture pic = mDecoder.decodeFrame(ByteBuffer.wrap(param.buffer, param.offset, param.length), mPlanes);
        if (pic == null) {
            return ERROR_DECODE;
        }
        // The cropped size drops the alignment padding, while the plane width still serves as the
        // row stride.
        int w = pic.getCroppedWidth();
        int h = pic.getCroppedHeight();
        // RGB565 takes two bytes per pixel. For example, 640x360 needs 460800 bytes, checked
        // against both out_length and the array's room.
        if (param.out_length < w * h * 2 || param.imgRGB.length - param.out_offset < w * h * 2) {
            return ERROR_BUFFER_TOO_SMALL;
        }
        // JCodec's samples are signed, 128 below FFmpeg's
        toRGB565(pic.getPlaneData(0), pic.getPlaneWidth(0), pic.getPlaneData(1), pic.getPlaneData(2),
                pic.getPlaneWidth(1), 0x80, w, h, param.imgRGB, param.out_offset);
        return drawn(param, w, h);
    }

    /**
     * Draws the picture and records its size in the param only after a successful conversion.
     */
    private int drawn(DecodeParam param, int w, int h) {
        param.width = w;
        param.height = h;
        draw(param.imgRGB, param.out_offset, w, h);
        return 0;
    }

    private int decodeH265(DecodeParam param) {
        if (mHevc == null) {
            // When the codec can't be opened, the context is freed and left null, so the next
            // H.265 frame tries again.
            AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_HEVC);
            mHevc = avcodec_alloc_context3(codec);
            if (avcodec_open2(mHevc, codec, (AVDictionary) null) < 0) {
                avcodec_free_context(mHevc);
                mHevc = null;
                return ERROR_NOT_SUPPORTED;
            }
            mPacket = av_packet_alloc();
            mFrame = av_frame_alloc();
        }
        // the decoder copies a packet whose data it does not own
        try (BytePointer data = new BytePointer(param.length)) {
            data.put(param.buffer, param.offset, param.length);
            mPacket.data(data).size(param.length);
            // One packet goes in and one frame must come out. If the decoder has no frame ready
            // for this packet, that counts as a decode error.
            if (avcodec_send_packet(mHevc, mPacket) < 0 || avcodec_receive_frame(mHevc, mFrame) != 0) {
                return ERROR_DECODE;
            }
        }
        try {
            int w = mFrame.width();
            int h = mFrame.height();
            // Only planar 8-bit 4:2:0 is converted. Any other pixel format returns not supported.
            if (mFrame.format() != AV_PIX_FMT_YUV420P) {
                return ERROR_NOT_SUPPORTED;
            }
            if (param.out_length < w * h * 2 || param.imgRGB.length - param.out_offset < w * h * 2) {
                return ERROR_BUFFER_TOO_SMALL;
            }
            for (int p = 0; p < 3; p++) {
                // Copies whole rows including the stride padding. Chroma has half the rows,
                // rounded up, so h 361 gives 181.
                int size = mFrame.linesize(p) * (p == 0 ? h : (h + 1) / 2);
                if (mYuv[p].length < size) {
                    mYuv[p] = new byte[size];
                }
                mFrame.data(p).get(mYuv[p], 0, size);
            }
            toRGB565(mYuv[0], mFrame.linesize(0), mYuv[1], mYuv[2], mFrame.linesize(1), 0, w, h,
                    param.imgRGB, param.out_offset);
            return drawn(param, w, h);
        } finally {
            // Runs on every return once a frame was received, freeing its buffers so mFrame can
            // take the next one.
            av_frame_unref(mFrame);
        }
    }

    /**
     * @param flip 0 for unsigned samples, 0x80 for samples stored 128 lower as signed bytes.
     */
    private static void toRGB565(byte[] py, int stride, byte[] pu, byte[] pv, int cstride, int flip,
                                 int w, int h, byte[] out, int offset) {
        int o = offset;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each chroma sample covers a 2x2 block of luma pixels.
                int c = (y >> 1) * cstride + (x >> 1);
                // XOR with 0x80 turns a signed JCodec byte into its unsigned value, so -128
                // becomes 0. With flip 0, the bytes are used as they are.
                int yy = (py[y * stride + x] ^ flip) & 0xff;
                int u = ((pu[c] ^ flip) & 0xff) - 128;
                int v = ((pv[c] ^ flip) & 0xff) - 128;
                // Fixed-point YUV to RGB with factors scaled by 65536. For example, 91881/65536 is
                // about 1.402 for red from V.
                int r = clip(yy + ((91881 * v) >> 16));
                int g = clip(yy - ((22554 * u + 46802 * v) >> 16));
                int b = clip(yy + ((116130 * u) >> 16));
                // Keeps the top 5, 6 and 5 bits of red, green and blue, and writes the pixel low
                // byte first.
                int rgb = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                out[o++] = (byte) rgb;
                out[o++] = (byte) (rgb >> 8);
            }
        }
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Does nothing when no valid surface is set. The bitmap is remade only when the frame size
     * changes.
     */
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
            // A null source rect with a destination the size of the canvas stretches the whole
            // picture over the surface.
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Frees the FFmpeg objects only if the HEVC path was opened. Everything is then dropped, so
     * decoder_create must run again before the next decode.
     */
    protected void decoder_close() {
        if (mHevc != null) {
            avcodec_free_context(mHevc);
            av_packet_free(mPacket);
            av_frame_free(mFrame);
            mHevc = null;
        }
        mDecoder = null;
        mPlanes = null;
        mSurface = null;
        mBitmap = null;
    }
}
