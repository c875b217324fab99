/*
 * Decodes one IMA ADPCM block back into 16-bit samples, and holds the step table, index update and
 * clamp that TSAudioEncoder also uses, so both sides move the predictor and step index the same
 * way. create and close keep no state. Each decode call takes its start predictor and index from
 * the block's own header, so blocks decode one by one in any order.
 */
package com.melraro.va.libs;

/**
 * IMA ADPCM decoder of the blocks TSAudioEncoder writes.
 */
public class TSAudioDecoder {
    /**
     * Header bytes before the nibbles. A block needs this many bytes plus one byte for every two
     * samples.
     */
    public static final int HEADER_LENGTH = 16;
    /**
     * A block whose mean level is below this has energy 0.
     */
    static final int SILENCE_LEVEL = 32;

    /**
     * Step sizes picked by the step index, which nextIndex keeps within 0 to 88.
     */
    static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
            253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
            1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
            4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
            16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /**
     * Index change for the three magnitude bits of a nibble, with the sign bit masked off: codes 0
     * to 3 step down by 1, and codes 4 to 7 step up by 2, 4, 6 or 8.
     */
    private static final int[] INDEX_SHIFT = {-1, -1, -1, -1, 2, 4, 6, 8};

    /**
     * Example: index 88 with nibble 7 gives 96, which is clamped to 88. Index 0 with nibble 3
     * gives -1, which is clamped to 0.
     */
    static int nextIndex(int index, int nibble) {
        index += INDEX_SHIFT[nibble & 7];
        return index < 0 ? 0 : (index > 88 ? 88 : index);
    }

    static int clamp(int v) {
        return v < -32768 ? -32768 : (v > 32767 ? 32767 : v);
    }

    public int create() {
        return 0;
    }

    /**
     * @param pcmLen [in] the room in pcm; [out] the decoded sample count.
     * @return 0 on success, -1 for a malformed block or too little room.
     */
    public int decode(byte[] data, int offset, int length, short[] pcm, int pcmOffset, int[] pcmLen) {
        if (length < HEADER_LENGTH) {
            return -1;
        }
        // The count is an unsigned little-endian 16-bit value, while the short cast makes the
        // predictor signed.
        int count = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
        int predictor = (short) ((data[offset + 2] & 0xff) | ((data[offset + 3] & 0xff) << 8));
        // The index byte is read signed, so any value above 127 comes out negative and is refused
        // along with values over 88.
        int index = data[offset + 4];
        // Example: a count of 5 needs 16 + 3 = 19 bytes, plus room for 5 samples both by pcmLen
        // and by pcm's length.
        if (index < 0 || index > 88 || length < HEADER_LENGTH + (count + 1) / 2
                || count > pcmLen[0] || count > pcm.length - pcmOffset) {
            return -1;
        }
        int o = offset + HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            // Even samples use the low nibble. Odd samples use the high nibble and then move o on.
            int nibble = (i & 1) == 0 ? data[o] & 0x0f : (data[o++] >> 4) & 0x0f;
            int step = STEPS[index];
            // Example: step 16 with nibble 5 gives 2 + 16 + 4 = 22, which is added because bit 8
            // is clear.
            int delta = step >> 3;
            if ((nibble & 4) != 0) delta += step;
            if ((nibble & 2) != 0) delta += step >> 1;
            if ((nibble & 1) != 0) delta += step >> 2;
            predictor = clamp((nibble & 8) != 0 ? predictor - delta : predictor + delta);
            index = nextIndex(index, nibble);
            pcm[pcmOffset + i] = (short) predictor;
        }
        pcmLen[0] = count;
        return 0;
    }

    public void close() {
    }
}
