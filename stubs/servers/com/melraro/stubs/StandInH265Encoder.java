/*
 * Part of the platform stand-in: the H.265 encoder of its h265 devices, handing on to libx265
 * through FFmpeg. It takes YV12 frames as TSVideoEncoder does and gives Annex-B data; a key frame
 * carries its VPS, SPS and PPS.
 */
package com.melraro.stubs;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder_by_name;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_packet;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_frame;
import static org.bytedeco.ffmpeg.global.avutil.AV_PICTURE_TYPE_I;
import static org.bytedeco.ffmpeg.global.avutil.AV_PICTURE_TYPE_NONE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_make_writable;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.bytedeco.ffmpeg.global.avutil.av_opt_set;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;

class StandInH265Encoder {
    private final int mWidth;
    private final int mHeight;
    private AVCodecContext mContext;
    private AVFrame mFrame;
    private AVPacket mPacket;
    private long mPts;

    /**
     * @param keyInterval frames from one key frame to the next, unless one is asked for
     */
    StandInH265Encoder(int width, int height, int fps, int keyInterval) {
        mWidth = width;
        mHeight = height;
        AVCodec codec = avcodec_find_encoder_by_name("libx265");
        mContext = avcodec_alloc_context3(codec);
        mContext.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, fps))
                .gop_size(keyInterval);
        // one packet out for each frame in, and a frame asked to be a key frame is an IDR
        av_opt_set(mContext.priv_data(), "preset", "ultrafast", 0);
        av_opt_set(mContext.priv_data(), "tune", "zerolatency", 0);
        av_opt_set(mContext.priv_data(), "forced-idr", "1", 0);
        av_opt_set(mContext.priv_data(), "x265-params", "log-level=none:scenecut=0", 0);
        if (avcodec_open2(mContext, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("libx265 did not open");
        }
        mFrame = av_frame_alloc();
        mFrame.format(AV_PIX_FMT_YUV420P).width(width).height(height);
        av_frame_get_buffer(mFrame, 0);
        mPacket = av_packet_alloc();
    }

    /**
     * Encodes the YV12 frame at yv12[offset] to out[outOffset], as TSVideoEncoder.encode does.
     */
    int encode(byte[] yv12, int offset, byte[] out, int outOffset, int[] len, byte[] keyFrm) {
        av_frame_make_writable(mFrame);
        int ySize = mWidth * mHeight;
        int cSize = ySize / 4;
        // YV12 holds V before U
        copyPlane(yv12, offset, 0, mWidth, mHeight);
        copyPlane(yv12, offset + ySize + cSize, 1, mWidth / 2, mHeight / 2);
        copyPlane(yv12, offset + ySize, 2, mWidth / 2, mHeight / 2);
        mFrame.pict_type(keyFrm[0] == 1 ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE);
        mFrame.pts(mPts++);
        if (avcodec_send_frame(mContext, mFrame) < 0) {
            return -1;
        }
        int n = 0;
        keyFrm[0] = 0;
        while (avcodec_receive_packet(mContext, mPacket) == 0) {
            int size = mPacket.size();
            if (size > out.length - outOffset - n) {
                av_packet_unref(mPacket);
                return -2;
            }
            mPacket.data().get(out, outOffset + n, size);
            n += size;
            if ((mPacket.flags() & AV_PKT_FLAG_KEY) != 0) {
                keyFrm[0] = 1;
            }
            av_packet_unref(mPacket);
        }
        len[0] = n;
        return n;
    }

    private void copyPlane(byte[] src, int offset, int plane, int width, int height) {
        int stride = mFrame.linesize(plane);
        for (int row = 0; row < height; row++) {
            mFrame.data(plane).position((long) row * stride).put(src, offset + row * width, width);
        }
    }

    void close() {
        avcodec_free_context(mContext);
        av_frame_free(mFrame);
        av_packet_free(mPacket);
    }
}
