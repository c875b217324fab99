/*
 * Immutable record of one received frame's bytes, type, key flag and timestamp, with mutable size
 * and codec fields.
 */
package com.melraro.va;

/**
 * One received frame: its payload is data[offset, offset + length).
 */
public class Frame {
    public final byte type;
    public final byte[] data;
    public final int offset;
    public final int length;
    public final byte keyFrame;
    public final long timeStamp;
    /**
     * Unlike the final fields above, width, height and h265 are left 0 by the constructor and can
     * be set later.
     */
    public int width;
    public int height;
    public int h265;

    public Frame(byte type, byte[] data, int offset, int length, byte keyFrame, long timeStamp) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFrame = keyFrame;
        this.timeStamp = timeStamp;
    }
}
