package com.melraro.va.app;

import android.os.Environment;

import java.io.File;

/**
 * Where the publisher keeps what it makes.
 */
public class MPUSDKManager {
    /**
     * Folder of the pictures taken from preview frames.
     */
    public static String sPictureRoot = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "MPU").getPath();
}
