/*
 * Stand-in for the video platform's client SDK: a stored file of a camera, on the device or in
 * the cloud, as the platform (here the platform stand-in in stubs/servers) lists it.
 */
package com.melraro.client;

public class StoredFileInfo {
    public String mID;
    public String mSrcPuid;
    public int mSrcResIdx;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    public long mOffset;
    public boolean mInCloud;
    public int mProgress;
}
