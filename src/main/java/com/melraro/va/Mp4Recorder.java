package com.melraro.va;

import com.melraro.log.Log;
import com.melraro.va.libs.TSAudioDecoder;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.Header;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes header-prefixed H.264 or H.265 frames and ADPCM audio frames to an MP4 file, handing on
 * to JCodec's muxer. The video track starts at the first key frame, whose header gives the codec;
 * audio is stored as 8000 Hz PCM.
 * A frame whose timestamp is not after the last one written on its track is left out.
 */
public class Mp4Recorder {
    private static final String TAG = "Mp4Recorder";
    // 40-byte video header, then Annex-B data; 12-byte storage head before the audio header
    private static final int VIDEO_HEADER_LENGTH = 40;
    private static final int AUDIO_HEAD_LENGTH = 12;
    public static final int ERROR_OPEN = -1;
    public static final int ERROR_WRITE = -2;
    public static final int ERROR_NO_KEY_FRAME = -5;

    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private boolean mHevc;
    private PCMMP4MuxerTrack mAudioTrack;
    private TSAudioDecoder mAudioDecoder;
    private final short[] mPcm = new short[4000];
    private long mFirstTimestamp;
    // the last timestamp written on each track: bundles that share the recorder pump the same frames
    private long mLastVideoTimestamp = -1;
    private long mLastAudioTimestamp = -1;
    private long mFrameNo;
    private Object mOwner;

    public synchronized int open(String path) {
        try {
            mChannel = NIOUtils.writableChannel(new File(path));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            return 0;
        } catch (IOException e) {
            Log.println(e);
            NIOUtils.closeQuietly(mChannel);
            mChannel = null;
            return ERROR_OPEN;
        }
    }

    /**
     * @return 0, ERROR_NO_KEY_FRAME for a frame before the first key frame, or an error code.
     */
    public synchronized int pumpVideoFrame(byte[] buffer, int offset, int length) {
        if (mMuxer == null || length <= VIDEO_HEADER_LENGTH) {
            return ERROR_WRITE;
        }
        ByteBuffer head = ByteBuffer.wrap(buffer, offset, VIDEO_HEADER_LENGTH).slice().order(ByteOrder.LITTLE_ENDIAN);
        boolean key = head.get(8) == 1;
        long timestamp = head.getInt(4) & 0xffffffffL;
        int fps = head.get(18) & 0xff;
        if (timestamp <= mLastVideoTimestamp) {
            return 0;
        }
        ByteBuffer frame = ByteBuffer.wrap(buffer, offset + VIDEO_HEADER_LENGTH, length - VIDEO_HEADER_LENGTH);
        if (mVideoTrack == null) {
            if (!key) {
                return ERROR_NO_KEY_FRAME;
            }
            Size size = new Size(head.getShort(12), head.getShort(14));
            mHevc = VAHelper.isH265(head);
            mVideoTrack = mHevc ? addHevcTrack(size, frame) : mMuxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
            mFirstTimestamp = timestamp;
        }
        try {
            // The muxer keeps each sample past this call, so it gets a copy. JCodec's H.264 track
            // makes length-prefixed samples itself; the HEVC track is given them.
            ByteBuffer sample = mHevc ? H264Utils.encodeMOVPacket(frame) : NIOUtils.clone(frame);
            mVideoTrack.addFrame(Packet.createPacket(sample,
                    Math.max(0, timestamp - mFirstTimestamp), 1000, 1000 / (fps == 0 ? 20 : fps),
                    mFrameNo++, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            mLastVideoTimestamp = timestamp;
            return 0;
        } catch (IOException e) {
            Log.println(e);
            return ERROR_WRITE;
        }
    }

    /**
     * Adds an "hev1" video track whose hvcC box holds the key frame's VPS, SPS and PPS, with
     * 4-byte sample lengths. JCodec has no HEVC codec, so the track takes the samples as given.
     */
    private MuxerTrack addHevcTrack(Size size, ByteBuffer keyFrame) {
        ByteBuffer hvcc = ByteBuffer.allocate(keyFrame.remaining() + 40);
        // configuration version 1, profile and level fields left 0, 4-byte lengths, three arrays
        hvcc.put((byte) 1);
        hvcc.position(21);
        hvcc.put((byte) 3).put((byte) 3);
        for (int type = 32; type <= 34; type++) {
            for (ByteBuffer nal : H264Utils.splitFrame(keyFrame.duplicate())) {
                if ((nal.get(nal.position()) >> 1 & 0x3f) == type) {
                    hvcc.put((byte) type).putShort((short) 1).putShort((short) nal.remaining()).put(nal);
                    break;
                }
            }
        }
        hvcc.flip();
        VideoSampleEntry entry = VideoSampleEntry.videoSampleEntry("hev1", size, "Mp4Recorder");
        entry.add(Box.createLeafBox(Header.createHeader("hvcC", 0), hvcc));
        MP4MuxerTrack track = mMuxer.addTrack(new MP4MuxerTrack(mMuxer.getNextTrackId(), MP4TrackType.VIDEO));
        track.addSampleEntry(entry);
        return track;
    }

    /**
     * Decodes the audio frame and adds its samples to the PCM track.
     */
    public synchronized int pumpAudioFrame(byte[] buffer, int offset, int length) {
        if (mMuxer == null) {
            return ERROR_WRITE;
        }
        long timestamp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(offset + 4) & 0xffffffffL;
        if (timestamp <= mLastAudioTimestamp) {
            return 0;
        }
        if (mAudioTrack == null) {
            mAudioTrack = mMuxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(8000));
            mAudioDecoder = new TSAudioDecoder();
            mAudioDecoder.create();
        }
        int[] len = {mPcm.length};
        int r = mAudioDecoder.decode(buffer, offset + AUDIO_HEAD_LENGTH, length - AUDIO_HEAD_LENGTH, mPcm, 0, len);
        if (r != 0) {
            return r;
        }
        ByteBuffer samples = ByteBuffer.allocate(len[0] * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < len[0]; i++) {
            samples.putShort(mPcm[i]);
        }
        samples.flip();
        try {
            mAudioTrack.addSamples(samples);
            mLastAudioTimestamp = timestamp;
            return 0;
        } catch (IOException e) {
            Log.println(e);
            return ERROR_WRITE;
        }
    }

    /**
     * Finishes the file; it plays once closed.
     */
    public synchronized void close() {
        if (mMuxer == null) {
            return;
        }
        try {
            if (mVideoTrack != null || mAudioTrack != null) {
                mMuxer.finish();
            }
        } catch (IOException e) {
            Log.println(e);
        } finally {
            NIOUtils.closeQuietly(mChannel);
            mMuxer = null;
            mChannel = null;
        }
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }
}
