package com.melraro.va.libs;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * H.264 software encoder of YV12 frames, handing on to JCodec. The output is Annex-B, and a key
 * frame starts with its SPS and PPS.
 */
public class TSVideoEncoder {
    // frames from one key frame to the next, unless one is asked for
    private static final int KEY_INTERVAL = 25;
    private H264Encoder mEncoder;
    private int mFrameNumber;
    private Picture mPicture;
    private int mWidth;
    private int mHeight;
    private ByteBuffer mBuffer;

    public int create(int width, int height, int kbps) {
        mWidth = width;
        mHeight = height;
        mEncoder = H264Encoder.createH264Encoder();
        mPicture = Picture.create(width, height, ColorSpace.YUV420J);
        mBuffer = ByteBuffer.allocate(Math.max(mEncoder.estimateBufferSize(mPicture), width * height * 3 / 2));
        mFrameNumber = 0;
        return 0;
    }

    /**
     * Encodes the YV12 frame at yv12[offset] to out[outOffset].
     *
     * @param len    [out] the encoded length.
     * @param keyFrm [in] 1 asks for a key frame; [out] 1 when the frame is one.
     * @return the encoded length, more than 0 for a frame; a negative value on failure.
     */
    public int encode(byte[] yv12, int offset, byte[] out, int outOffset, int[] len, byte[] keyFrm) {
        if (mEncoder == null) {
            return -1;
        }
        int ySize = mWidth * mHeight;
        int cSize = ySize / 4;
        toPlane(yv12, offset, mPicture.getPlaneData(0), ySize);
        toPlane(yv12, offset + ySize + cSize, mPicture.getPlaneData(1), cSize);
        toPlane(yv12, offset + ySize, mPicture.getPlaneData(2), cSize);
        mBuffer.clear();
        if (keyFrm[0] == 1 || mFrameNumber >= KEY_INTERVAL) {
            mFrameNumber = 0;
        }
        boolean idr = mFrameNumber == 0;
        ByteBuffer encoded = mEncoder.doEncodeFrame(mPicture, mBuffer, idr, mFrameNumber++,
                idr ? SliceType.I : SliceType.P);
        int n = encoded.remaining();
        if (n > out.length - outOffset) {
            return -2;
        }
        encoded.get(out, outOffset, n);
        len[0] = n;
        // a key frame begins with its SPS (NAL type 7)
        keyFrm[0] = (byte) (n > 4 && (out[outOffset + 4] & 0x1f) == 7 ? 1 : 0);
        return n;
    }

    private static void toPlane(byte[] src, int offset, byte[] plane, int size) {
        for (int i = 0; i < size; i++) {
            plane[i] = (byte) ((src[offset + i] & 0xff) - 128);
        }
    }

    public void close() {
        mEncoder = null;
        mPicture = null;
        mBuffer = null;
    }
}
