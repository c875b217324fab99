/*
 * Part of the platform stand-in: a stand-in device that makes its live stream once for every
 * session watching it, and a stored file's frames for each session, in the frame formats that
 * VAHelper reads: H.264 from the project's own TSVideoEncoder (H.265 from StandInH265Encoder)
 * of a moving test picture, ADPCM from TSAudioEncoder of a tone with silent stretches, and GPS
 * fixes.
 */
package com.melraro.stubs;

import com.melraro.channel.Wire;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.TSVideoEncoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

class StandInDevice {
    static final int AUDIO_SAMPLES = 480;

    final String puid;
    final int width;
    final int height;
    final int fps;
    final boolean h265;
    final double latitude;
    final double longitude;
    volatile boolean keyFrameAsked;
    volatile PlatformStandIn.Fault fault = PlatformStandIn.Fault.NONE;

    /**
     * @param spec width x height, fps, codec, latitude, longitude
     */
    StandInDevice(String puid, String spec) {
        String[] f = spec.split(",");
        String[] size = f[0].split("x");
        this.puid = puid;
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
        fps = Integer.parseInt(f[1]);
        h265 = "h265".equals(f[2]);
        latitude = Double.parseDouble(f[3]);
        longitude = Double.parseDouble(f[4]);
    }

    /**
     * A session on the device's live stream, and the frame types it takes.
     */
    static final class Viewer {
        final Socket socket;
        final DataOutputStream out;
        final String kind;
        int number;

        Viewer(Socket socket, DataOutputStream out, String kind) {
            this.socket = socket;
            this.out = out;
            this.kind = kind;
        }

        boolean takes(int type) {
            return kind.equals("IV") || (type == 2 ? kind.equals("IA") || kind.equals("TALK") : type == 4 && kind.equals("GPS"));
        }
    }

    interface Sink {
        /**
         * @return false when nobody takes the stream any more
         */
        boolean send(int type, byte[] frame) throws IOException;
    }

    private final List<Viewer> mViewers = new CopyOnWriteArrayList<>();
    private boolean mLive;

    /**
     * @return true when the live stream is to start for this viewer
     */
    boolean watch(Viewer viewer) {
        mViewers.add(viewer);
        synchronized (this) {
            boolean start = !mLive;
            mLive = true;
            return start;
        }
    }

    void leave(Viewer viewer) {
        mViewers.remove(viewer);
    }

    /**
     * Sends one frame of the live stream, the same bytes, to every viewer that takes it.
     */
    boolean broadcast(int type, byte[] frame) {
        for (Viewer v : mViewers) {
            if (v.takes(type)) {
                try {
                    Wire.write(v.out, type, v.number++, frame);
                } catch (IOException e) {
                    mViewers.remove(v);
                    try {
                        v.socket.close();
                    } catch (IOException ignored) {
                        // already gone
                    }
                }
            }
        }
        synchronized (this) {
            mLive = !mViewers.isEmpty();
            return mLive;
        }
    }

    /**
     * Makes one stream's frames. The live stream has one Source, shared by every session on it,
     * and is joined where the device's video is, half-way between two key frames; a stored file
     * has its own and starts at a key frame.
     */
    class Source {
        private final TSVideoEncoder mVideo = new TSVideoEncoder();
        private final StandInH265Encoder mH265 = h265 ? new StandInH265Encoder(width, height, fps, fps * 2) : null;
        private final TSAudioEncoder mAudio = new TSAudioEncoder();
        private final byte[] mPicture = new byte[width * height * 3 / 2];
        private final Random mRandom = new Random(1);
        private int mVideoCount;
        private int mAudioCount;

        Source(boolean live) {
            mVideo.create(width, height, 500);
            mAudio.create();
            boolean asked = keyFrameAsked;
            for (int i = 0; live && i < fps; i++) {
                video(0);
            }
            keyFrameAsked = asked;
        }

        byte[] video(long timestampMs) {
            drawTestPicture(mVideoCount);
            byte[] out = new byte[40 + width * height * 2];
            int[] len = {0};
            byte[] key = {(byte) (mVideoCount % (fps * 2) == 0 || keyFrameAsked ? 1 : 0)};
            keyFrameAsked = false;
            if (h265) {
                mH265.encode(mPicture, 0, out, 40, len, key);
            } else {
                mVideo.encode(mPicture, 0, out, 40, len, key);
            }
            mVideoCount++;
            if (fault == PlatformStandIn.Fault.BROKEN_VIDEO) {
                for (int i = 40; i < 40 + len[0]; i++) {
                    out[i] = (byte) mRandom.nextInt();
                }
            }
            ByteBuffer b = ByteBuffer.wrap(out, 0, 40 + len[0]).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) (System.currentTimeMillis() / 1000));
            b.putInt((int) timestampMs);
            b.put(key[0]);
            b.position(12);
            b.putShort((short) width);
            b.putShort((short) height);
            b.putShort((short) 1);
            b.put((byte) fps);
            b.position(28);
            b.put((byte) (h265 ? 6 : 4));
            byte[] frame = new byte[40 + len[0]];
            System.arraycopy(out, 0, frame, 0, frame.length);
            return frame;
        }

        private void drawTestPicture(int n) {
            int bar = (n * 8) % width;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean inBar = x >= bar && x < bar + width / 8;
                    mPicture[y * width + x] = (byte) (inBar ? 235 : 16 + (x + y) * 200 / (width + height));
                }
            }
            int c = width * height / 4;
            for (int i = 0; i < c; i++) {
                mPicture[width * height + i] = (byte) (128 + 40);
                mPicture[width * height + c + i] = (byte) (128 - 40);
            }
        }

        void close() {
            mVideo.close();
            if (h265) {
                mH265.close();
            }
        }

        /**
         * 60 ms of a 440 Hz tone; every other second is silent.
         */
        byte[] audio(long timestampMs) {
            short[] pcm = new short[AUDIO_SAMPLES];
            boolean silent = (mAudioCount * AUDIO_SAMPLES / 8000) % 2 == 1;
            for (int i = 0; i < pcm.length && !silent; i++) {
                double t = (mAudioCount * AUDIO_SAMPLES + i) / 8000.0;
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t));
            }
            mAudioCount++;
            byte[] out = new byte[12 + 16 + AUDIO_SAMPLES];
            int[] len = {out.length - 12};
            mAudio.encode(pcm, 0, pcm.length, out, 12, len);
            ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) (System.currentTimeMillis() / 1000));
            b.putInt((int) timestampMs);
            b.put((byte) 1);
            byte[] frame = new byte[12 + len[0]];
            System.arraycopy(out, 0, frame, 0, frame.length);
            return frame;
        }
    }

    /**
     * A fix at the device's place, in the field order VAHelper reads.
     */
    byte[] gps(long timestampMs) {
        ByteBuffer b = ByteBuffer.allocate(12 + 25).order(ByteOrder.LITTLE_ENDIAN);
        int utc = (int) (System.currentTimeMillis() / 1000);
        b.putInt(utc);
        b.putInt((int) timestampMs);
        b.put((byte) 4);
        b.position(12);
        b.putInt(utc);
        b.putInt((int) Math.round(longitude * 1e7));
        b.putInt((int) Math.round(latitude * 1e7));
        b.putShort((short) 9000); // bearing 90.00
        b.putShort((short) 1250); // speed 12.50
        b.putShort((short) 15); // altitude
        b.putChar('A');
        b.put((byte) 1);
        b.putShort((short) 80);
        b.putShort((short) 0);
        return b.array();
    }
}
