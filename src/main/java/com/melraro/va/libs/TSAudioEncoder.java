package com.melraro.va.libs;

/**
 * IMA ADPCM encoder of 8000 Hz mono 16-bit blocks. Each block gets the audio header of
 * TSAudioDecoder.HEADER_LENGTH bytes: 0-1 sample count, 2-3 first predictor, 4 step index, 12
 * energy (0 for silence), all little-endian; then two samples a byte, low nibble first.
 */
public class TSAudioEncoder {
    private int mPredictor;
    private int mIndex;

    public int create() {
        mPredictor = 0;
        mIndex = 0;
        return 0;
    }

    /**
     * @param outLen [in] the room at out[outOffset]; [out] the encoded length.
     * @return 0 on success, -1 when the room is too small.
     */
    public int encode(short[] pcm, int offset, int count, byte[] out, int outOffset, int[] outLen) {
        int need = TSAudioDecoder.HEADER_LENGTH + (count + 1) / 2;
        if (outLen[0] < need || out.length - outOffset < need) {
            return -1;
        }
        java.util.Arrays.fill(out, outOffset, outOffset + TSAudioDecoder.HEADER_LENGTH, (byte) 0);
        out[outOffset] = (byte) count;
        out[outOffset + 1] = (byte) (count >> 8);
        out[outOffset + 2] = (byte) mPredictor;
        out[outOffset + 3] = (byte) (mPredictor >> 8);
        out[outOffset + 4] = (byte) mIndex;
        out[outOffset + 12] = (byte) energy(pcm, offset, count);
        int o = outOffset + TSAudioDecoder.HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            int nibble = encodeSample(pcm[offset + i]);
            if ((i & 1) == 0) {
                out[o] = (byte) nibble;
            } else {
                out[o++] |= (byte) (nibble << 4);
            }
        }
        outLen[0] = need;
        return 0;
    }

    /**
     * 0 when every sample is near zero, else 1 to 255 by the mean level.
     */
    private static int energy(short[] pcm, int offset, int count) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += Math.abs(pcm[offset + i]);
        }
        long mean = count == 0 ? 0 : sum / count;
        if (mean < TSAudioDecoder.SILENCE_LEVEL) {
            return 0;
        }
        return (int) Math.min(255, 1 + mean / 128);
    }

    private int encodeSample(int sample) {
        int step = TSAudioDecoder.STEPS[mIndex];
        int diff = sample - mPredictor;
        int nibble = 0;
        if (diff < 0) {
            nibble = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            nibble |= 4;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            nibble |= 2;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            nibble |= 1;
            delta += step;
        }
        mPredictor = TSAudioDecoder.clamp((nibble & 8) != 0 ? mPredictor - delta : mPredictor + delta);
        mIndex = TSAudioDecoder.nextIndex(mIndex, nibble);
        return nibble;
    }

    public void close() {
    }
}
