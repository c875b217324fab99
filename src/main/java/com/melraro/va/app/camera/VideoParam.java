package com.melraro.va.app.camera;

/**
 * What a camera is started with; -1 or 0 leave a value as it is.
 */
public class VideoParam {
    public int width;
    public int height;
    public int pictureWidth;
    public int pictureHeight;
    public int frameRate = -1;
    public int bitRate = -1;
    public int jpegQuality;
    public int screenRotation = -1;

    public VideoParam(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
