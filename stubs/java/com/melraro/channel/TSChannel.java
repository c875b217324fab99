/*
 * Stand-in for the video platform's client SDK (com.melraro.channel), which can't be had: a
 * small replacement speaking its own protocol (Wire) to the platform stand-in in stubs/servers.
 */
package com.melraro.channel;

import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A logged-in connection to the platform.
 */
public interface TSChannel {
    boolean isPlatform();

    /**
     * Sends a request; with waitAnswer, returns the platform's answer, else null.
     */
    Element transact(Element request, boolean waitAnswer) throws IOException, InterruptedException;

    /**
     * Publishes one header-prefixed video frame (from its position to its limit).
     *
     * @return 0 taken, 4001 busy, negative once closed.
     */
    int sendVideoFrame(ByteBuffer frame);

    /**
     * Ends the published video: 0, or negative once closed.
     */
    int stopVideo();
}
