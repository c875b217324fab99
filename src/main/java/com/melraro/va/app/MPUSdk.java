package com.melraro.va.app;

import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Publishes video frames on a platform channel.
 */
public class MPUSdk {

    /**
     * @return true when the channel took the frame, false when it is busy.
     * @throws IOException once the channel is closed.
     */
    public static boolean writeVideoFrame(TSChannel channel, ByteBuffer frame) throws IOException {
        int r = channel.sendVideoFrame(frame);
        if (r < 0) {
            throw new IOException("channel closed: " + r);
        }
        return r == 0;
    }

    /**
     * Ends the video on the channel; nothing to do without one.
     */
    public static void stopVideo(TSChannel channel) throws IOException {
        if (channel != null && channel.stopVideo() < 0) {
            throw new IOException("channel closed");
        }
    }
}
