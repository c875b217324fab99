/*
 * Stand-in for the video platform's client SDK: DTC, the data channel that carries one stream's
 * frames from the platform (here the platform stand-in in stubs/servers), and talk audio to it.
 */
package com.melraro.channel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

public class DTC {
    public static final int CONNECTING = 4001;
    public static final int BUFFER_TOO_SMALL = 4002;
    public static final int END_OF_STREAM = 4003;
    public static final int ERROR_CONNECT = -4005;
    public static final int ERROR_REFUSED = -4006;
    public static final int ERROR_DROPPED = -4007;
    public static final int ERROR_SEND = -4008;

    public static class FrameInfo {
        public int mFrameType;
        public int mKeyFrame;
        public int mVideoWidth;
        public int mVideoHeight;
        public long mTimestampMillis;
        public int mFrameNO;
        public int mFrameLen;
    }

    private static final Wire.Msg END = new Wire.Msg(Wire.END, 0, new byte[0]);

    private volatile int mStatus = CONNECTING;
    private volatile boolean mEnded;
    private volatile Socket mSocket;
    private DataOutputStream mOut;
    private final ArrayBlockingQueue<Wire.Msg> mFrames = new ArrayBlockingQueue<>(200);
    private Thread mReader;

    /**
     * Connects without blocking; getConnectStatus tells how it went.
     */
    public int create(final String ip, final int port, final String token, String a, String b, String c) {
        mReader = new Thread("DTC-" + token) {
            @Override
            public void run() {
                connectAndRead(ip, port, token);
            }
        };
        mReader.start();
        return 0;
    }

    private void connectAndRead(String ip, int port, String token) {
        DataInputStream in;
        try {
            Socket socket = new Socket();
            mSocket = socket;
            socket.connect(new InetSocketAddress(ip, port), 5000);
            mOut = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            Wire.write(mOut, Wire.TOKEN, 0, token.getBytes(StandardCharsets.UTF_8));
            Wire.Msg status = Wire.read(in);
            if (status.kind != Wire.STATUS || status.number != 0) {
                mStatus = ERROR_REFUSED;
                socket.close();
                return;
            }
            mStatus = 0;
        } catch (IOException e) {
            if (mStatus == CONNECTING) {
                mStatus = ERROR_CONNECT;
            }
            return;
        }
        try {
            while (true) {
                Wire.Msg msg = Wire.read(in);
                mFrames.put(msg);
                if (msg.kind == Wire.END) {
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the queue drains first, then recvFrame reports the drop
            mFrames.offer(new Wire.Msg(ERROR_DROPPED, 0, null));
        }
    }

    /**
     * 4001 while connecting, 0 once connected, else a failure.
     */
    public int getConnectStatus() {
        return mStatus;
    }

    /**
     * Writes the next frame from position 0 and fills info.
     *
     * @return 0, 4001 when nothing is ready, 4002 with info.mFrameLen set when the buffer is too
     * small (the frame is kept), 4003 at the end of the stream, or a failure.
     */
    public int recvFrame(ByteBuffer buffer, FrameInfo info) {
        if (mStatus != 0) {
            return mStatus;
        }
        if (mEnded) {
            return END_OF_STREAM;
        }
        Wire.Msg msg = mFrames.peek();
        if (msg == null) {
            return CONNECTING;
        }
        if (msg.kind == Wire.END) {
            mEnded = true;
            return END_OF_STREAM;
        }
        if (msg.data == null) {
            mStatus = msg.kind;
            return mStatus;
        }
        if (msg.data.length > buffer.capacity()) {
            info.mFrameLen = msg.data.length;
            return BUFFER_TOO_SMALL;
        }
        mFrames.poll();
        buffer.clear();
        buffer.put(msg.data);
        ByteBuffer head = ByteBuffer.wrap(msg.data).order(ByteOrder.LITTLE_ENDIAN);
        info.mFrameType = msg.kind;
        info.mFrameNO = msg.number;
        info.mFrameLen = msg.data.length;
        info.mTimestampMillis = msg.data.length >= 8 ? head.getInt(4) & 0xffffffffL : 0;
        if (msg.kind == 1 && msg.data.length >= 40) {
            info.mKeyFrame = head.get(8);
            info.mVideoWidth = head.getShort(12);
            info.mVideoHeight = head.getShort(14);
        } else {
            info.mKeyFrame = 0;
        }
        return 0;
    }

    /**
     * Sends the frame from its position to its limit.
     */
    public int sendFrame(ByteBuffer frame, FrameInfo info) {
        return send(info.mFrameType, info.mFrameNO, frame.array(), frame.arrayOffset() + frame.position(),
                frame.remaining());
    }

    public int sendEmptyFrame() {
        return send(0, 0, new byte[0], 0, 0);
    }

    private int send(int type, int number, byte[] data, int offset, int length) {
        if (mStatus != 0) {
            return mStatus;
        }
        try {
            Wire.write(mOut, type, number, data, offset, length);
            return 0;
        } catch (IOException e) {
            mStatus = ERROR_SEND;
            return mStatus;
        }
    }

    /**
     * Lets the channel run while nothing is read or sent: 0, or the failure.
     */
    public int run() {
        return mStatus;
    }

    public void close() {
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mReader != null) {
            mReader.interrupt();
        }
    }
}
