package com.melraro.va.libs;

/**
 * In-place conversions and rotations of camera frames.
 */
public class JNIUtil {

    /**
     * YV12 (Y, V, U planes) to YUV420P (Y, U, V planes): swaps the two chroma planes.
     */
    public static void yV12ToYUV420P(byte[] data, int width, int height) {
        int ySize = width * height;
        int cSize = ySize / 4;
        for (int i = 0; i < cSize; i++) {
            byte t = data[ySize + i];
            data[ySize + i] = data[ySize + cSize + i];
            data[ySize + cSize + i] = t;
        }
    }

    /**
     * NV21 (Y, then V U pairs) to YUV420SP (Y, then U V pairs): swaps each chroma pair.
     */
    public static void nV21To420SP(byte[] data, int width, int height) {
        int end = width * height * 3 / 2;
        for (int i = width * height; i + 1 < end; i += 2) {
            byte t = data[i];
            data[i] = data[i + 1];
            data[i + 1] = t;
        }
    }

    /**
     * Turns the width x height plane of bytes at offset clockwise by 90, 180 or 270 degrees.
     */
    public static void rotateMatrix(byte[] data, int offset, int width, int height, int degree) {
        rotate(data, offset, width, height, degree, 1);
    }

    /**
     * Turns the width x height plane of 16-bit pairs at offset clockwise by 90, 180 or 270
     * degrees, keeping each pair together.
     */
    public static void rotateShortMatrix(byte[] data, int offset, int width, int height, int degree) {
        rotate(data, offset, width, height, degree, 2);
    }

    private static void rotate(byte[] data, int offset, int width, int height, int degree, int unit) {
        degree = ((degree % 360) + 360) % 360;
        if (degree == 0) {
            return;
        }
        byte[] src = new byte[width * height * unit];
        System.arraycopy(data, offset, src, 0, src.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dst;
                if (degree == 90) {
                    dst = x * height + (height - 1 - y);
                } else if (degree == 180) {
                    dst = (height - 1 - y) * width + (width - 1 - x);
                } else {
                    dst = (width - 1 - x) * height + y;
                }
                System.arraycopy(src, (y * width + x) * unit, data, offset + dst * unit, unit);
            }
        }
    }
}
