/*
 * Tests the codec helpers and the MP4 recorder under Robolectric in four parts: in-place plane
 * rotation and chroma reordering, an H.264 encode and decode round trip checked on RGB565 pixels,
 * an ADPCM round trip that also marks silence, and muxing encoded frames into an MP4 read back
 * with JCodec. Test pictures come from picture(), a YV12 frame with shifted vertical stripes.
 * Encoders write after a 40-byte area at the start of the output buffer, which the MP4 test fills
 * as a little-endian frame header.
 */
package com.melraro.va.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melraro.va.Mp4Recorder;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rotatesAndConvertsInPlace() {
        // 3 x 2 plane: 1 2 3 / 4 5 6
        byte[] plane = {9, 1, 2, 3, 4, 5, 6};
        // Offset 1 keeps the leading 9 outside the plane, and it stays 9. Turning 1 2 3 / 4 5 6 by
        // 90 gives 4 1 / 5 2 / 6 3, a plane 2 wide and 3 high.
        JNIUtil.rotateMatrix(plane, 1, 3, 2, 90);
        assertArrayEquals(new byte[]{9, 4, 1, 5, 2, 6, 3}, plane);
        // Width and height are passed as 2 and 3, the shape after the turn, and 270 restores the
        // first order.
        JNIUtil.rotateMatrix(plane, 1, 2, 3, 270);
        assertArrayEquals(new byte[]{9, 1, 2, 3, 4, 5, 6}, plane);
        // A turn of 180 reverses the six plane bytes.
        JNIUtil.rotateMatrix(plane, 1, 3, 2, 180);
        assertArrayEquals(new byte[]{9, 6, 5, 4, 3, 2, 1}, plane);
        // pairs stay together: (1,2) (3,4) / (5,6) (7,8) turned by 90
        byte[] pairs = {1, 2, 3, 4, 5, 6, 7, 8};
        // Each two bytes move as one element: (1,2)(3,4) / (5,6)(7,8) becomes (5,6)(1,2) /
        // (7,8)(3,4).
        JNIUtil.rotateShortMatrix(pairs, 0, 2, 2, 90);
        assertArrayEquals(new byte[]{5, 6, 1, 2, 7, 8, 3, 4}, pairs);

        // 2 x 2 frame: Y 4 bytes, then 1 byte per chroma plane
        byte[] yv12 = {0, 0, 0, 0, 'V', 'U'};
        // YV12 keeps V before U, so the conversion swaps the two 1-byte chroma planes.
        JNIUtil.yV12ToYUV420P(yv12, 2, 2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 'U', 'V'}, yv12);
        byte[] nv21 = {0, 0, 0, 0, 'V', 'U'};
        // The single interleaved V,U pair comes out as U,V.
        JNIUtil.nV21To420SP(nv21, 2, 2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 'U', 'V'}, nv21);
    }

    /**
     * Luma is 200 where (x + shift) / 16 is even and 40 otherwise, giving stripes 16 pixels wide.
     * With shift 0, x 0..15 is bright and x 16..31 is dark. Each step of shift moves the stripes
     * one pixel left.
     */
    private static byte[] picture(int w, int h, int shift) {
        byte[] yv12 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                yv12[y * w + x] = (byte) (((x + shift) / 16 % 2 == 0) ? 200 : 40);
            }
        }
        // Both chroma planes (the last w*h/2 bytes) are set to 128.
        java.util.Arrays.fill(yv12, w * h, yv12.length, (byte) 128);
        return yv12;
    }

    @Test
    public void h264RoundTripGivesThePictureBack() {
        int w = 64, h = 48;
        TSVideoEncoder encoder = new TSVideoEncoder();
        encoder.create(w, h, 500);
        // The encoded frame starts at offset 40, leaving w*h*2 bytes for it.
        byte[] out = new byte[40 + w * h * 2];
        int[] len = {0};
        // key is both passed in and read back, and the first frame must come out as a key frame.
        byte[] key = {1};
        assertTrue(encoder.encode(picture(w, h, 0), 0, out, 40, len, key) > 0);
        assertEquals(1, key[0]);
        VideoDecoder decoder = new VideoDecoder();
        decoder.decoder_create(w, h, null);
        VideoDecoder.DecodeParam p = decoder.createReusableParam();
        p.buffer = out;
        p.offset = 40;
        p.length = len[0];
        // RGB565 uses 2 bytes per pixel, so the picture needs w*h*2 bytes.
        p.imgRGB = new byte[w * h * 2];
        p.out_length = p.imgRGB.length;
        p.width = w;
        p.height = h;
        assertEquals(0, decoder.decoder_decode(p));
        assertEquals(w, p.width);
        assertEquals(h, p.height);
        // a bright stripe pixel and a dark one, RGB565 little-endian: green bits tell them apart
        int bright = ((p.imgRGB[2 * 4 + 1] & 0xff) << 8 | (p.imgRGB[2 * 4] & 0xff)) >> 5 & 0x3f;
        // Pixel 4 falls in the bright stripe and pixel 20 in the dark one. Each pixel is stored
        // low byte first, and green is the 6 bits from bit 5, so it ranges from 0 to 63.
        int dark = ((p.imgRGB[2 * 20 + 1] & 0xff) << 8 | (p.imgRGB[2 * 20] & 0xff)) >> 5 & 0x3f;
        assertTrue(bright + " " + dark, bright > 40 && dark < 20);

        // Asks for a non-key frame, with the stripes shifted by 4. p is reused and only its length
        // is changed.
        key[0] = 0;
        assertTrue(encoder.encode(picture(w, h, 4), 0, out, 40, len, key) > 0);
        assertEquals(0, key[0]);
        p.length = len[0];
        assertEquals(0, decoder.decoder_decode(p));
        // H.264 data is no H.265 frame
        p.h265 = 1;
        // Setting h265 on the same H.264 data makes decoding fail.
        assertEquals(VideoDecoder.ERROR_DECODE, decoder.decoder_decode(p));
    }

    @Test
    public void adpcmRoundTripKeepsTheToneAndMarksSilence() {
        // 480 samples of a 440 Hz tone at an 8000 Hz rate, with amplitude 8000.
        short[] tone = new short[480];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        TSAudioEncoder encoder = new TSAudioEncoder();
        encoder.create();
        byte[] block = new byte[1024];
        int[] len = {block.length};
        assertEquals(0, encoder.encode(tone, 0, tone.length, block, 0, len));
        // 480 samples packed into 240 bytes, half a byte each, after the header.
        assertEquals(TSAudioDecoder.HEADER_LENGTH + 240, len[0]);
        // Byte 12 is nonzero for the tone and zero for the all-zero block below.
        assertTrue(block[12] != 0);
        short[] pcm = new short[4000];
        int[] pcmLen = {pcm.length};
        TSAudioDecoder decoder = new TSAudioDecoder();
        assertEquals(0, decoder.decode(block, 0, len[0], pcm, 0, pcmLen));
        assertEquals(480, pcmLen[0]);
        // Only samples 100 to 479 are checked, each within 800 of the input.
        for (int i = 100; i < 480; i++) {
            assertTrue("sample " + i, Math.abs(pcm[i] - tone[i]) < 800);
        }
        len[0] = block.length;
        assertEquals(0, encoder.encode(new short[480], 0, 480, block, 0, len));
        assertEquals(0, block[12]);
        // Room for 10 bytes is less than the header plus 240, so encode returns -1.
        len[0] = 10;
        assertEquals(-1, encoder.encode(tone, 0, tone.length, block, 0, len));
    }

    @Test
    public void mp4FromEncodedFramesReadsBack() throws Exception {
        int w = 64, h = 48;
        File file = tmp.newFile("r.mp4");
        Mp4Recorder recorder = new Mp4Recorder();
        assertEquals(0, recorder.open(file.getPath()));
        TSVideoEncoder encoder = new TSVideoEncoder();
        encoder.create(w, h, 500);
        for (int i = 0; i < 6; i++) {
            byte[] frame = new byte[40 + w * h * 2];
            int[] len = {0};
            // Only frame 1 asks the encoder for a key frame.
            byte[] key = {(byte) (i == 1 ? 1 : 0)};
            encoder.encode(picture(w, h, i), 0, frame, 40, len, key);
            // The header matches the fields read back: timestamp at offset 4, key flag at 8, width
            // at 12 and height at 14.
            ByteBuffer head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            head.putInt(4, i * 100);
            // Frame 0 is always marked non-key, so pumpVideoFrame refuses it with -5.
            head.put(8, i == 0 ? 0 : key[0]);
            head.putShort(12, (short) w);
            head.putShort(14, (short) h);
            head.put(18, (byte) 10);
            // the frame before the first key frame is refused
            assertEquals(i == 0 ? -5 : 0, recorder.pumpVideoFrame(frame, 0, 40 + len[0]));
        }
        recorder.close();
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
        DemuxerTrack track = demuxer.getVideoTracks().get(0);
        // Six frames were pumped and the first was refused, leaving 5.
        assertEquals(5, track.getMeta().getTotalFrames());
        assertEquals(w, track.getMeta().getVideoCodecMeta().getSize().getWidth());
        assertEquals(h, track.getMeta().getVideoCodecMeta().getSize().getHeight());
    }
}
