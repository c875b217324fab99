/*
 * Stand-in for the video platform's client SDK: MCHelper sends each request over an MC connection
 * as XML to the platform (here the platform stand-in in stubs/servers) and returns its code.
 */
package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.TSChannel;
import com.melraro.channel.Wire;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

public class MCHelper {

    public static class ResInfo {
        private final String mPuid;
        private final String mType;
        private final int mIdx;

        public ResInfo(String puid, String type, int idx) {
            mPuid = puid;
            mType = type;
            mIdx = idx;
        }

        public String getPuid() {
            return mPuid;
        }
    }

    public static class StreamInfo {
        public String mInPrivatePassword;
        public String mIP;
        public int mPort;
        public String mToken;
    }

    public static class GPSDataInfo implements Parcelable {
        public String mPuid;
        public int mUTC;
        public double mLng;
        public double mLat;
        public float mBearing;
        public float mSpeed;
        public short mAlt;
        public char mState;
        public short mMaxSpeed;
        public short mMinSpeed;

        public GPSDataInfo() {
        }

        private GPSDataInfo(Parcel in) {
            mPuid = in.readString();
            mUTC = in.readInt();
            mLng = in.readDouble();
            mLat = in.readDouble();
            mBearing = in.readFloat();
            mSpeed = in.readFloat();
            mAlt = (short) in.readInt();
            mState = (char) in.readInt();
            mMaxSpeed = (short) in.readInt();
            mMinSpeed = (short) in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mPuid);
            out.writeInt(mUTC);
            out.writeDouble(mLng);
            out.writeDouble(mLat);
            out.writeFloat(mBearing);
            out.writeFloat(mSpeed);
            out.writeInt(mAlt);
            out.writeInt(mState);
            out.writeInt(mMaxSpeed);
            out.writeInt(mMinSpeed);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GPSDataInfo> CREATOR = new Creator<GPSDataInfo>() {
            @Override
            public GPSDataInfo createFromParcel(Parcel in) {
                return new GPSDataInfo(in);
            }

            @Override
            public GPSDataInfo[] newArray(int size) {
                return new GPSDataInfo[size];
            }
        };
    }

    public static Element generateCommonCTLRoot(TSChannel mc, String optId, ResInfo res, int streamId)
            throws ParserConfigurationException, SAXException, IOException {
        Element root = Wire.newElement("Request");
        root.setAttribute("OptID", optId);
        root.setAttribute("ObjID", res.mPuid);
        root.setAttribute("Type", res.mType);
        root.setAttribute("Idx", String.valueOf(res.mIdx));
        root.setAttribute("StreamID", String.valueOf(streamId));
        return root;
    }

    public static void requestNoResp(Element root, byte type, String puid, TSChannel mc) throws IOException {
        try {
            mc.transact(root, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Element request(TSChannel mc, Element root) throws IOException, InterruptedException {
        return mc.transact(root, true);
    }

    private static int code(Element answer) {
        return Integer.parseInt(answer.getAttribute("Code"));
    }

    private static int openStream(TSChannel mc, Element root, StreamInfo si, boolean pullMode)
            throws IOException, InterruptedException {
        root.setAttribute("Pull", String.valueOf(pullMode));
        if (si.mInPrivatePassword != null) {
            root.setAttribute("PrivatePassword", si.mInPrivatePassword);
        }
        Element answer = request(mc, root);
        int code = code(answer);
        if (code == 0) {
            si.mIP = answer.getAttribute("IP");
            si.mPort = Integer.parseInt(answer.getAttribute("Port"));
            si.mToken = answer.getAttribute("Token");
        }
        return code;
    }

    public static int startStream(TSChannel mc, ResInfo res, StreamInfo si, boolean pullMode, int streamId)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        return openStream(mc, generateCommonCTLRoot(mc, "C_" + res.mType + "_StartStream", res, streamId), si, pullMode);
    }

    public static int startTranscodeStream(TSChannel mc, ResInfo res, StreamInfo si, int streamId)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        return openStream(mc, generateCommonCTLRoot(mc, "C_" + res.mType + "_StartTranscodeStream", res, streamId), si, false);
    }

    public static int startTalk(TSChannel mc, ResInfo res, StreamInfo si, boolean pullMode)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        return openStream(mc, generateCommonCTLRoot(mc, "C_OA_StartTalk", res, 0), si, pullMode);
    }

    public static int startCall(TSChannel mc, ResInfo res, StreamInfo si, boolean pullMode)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        return openStream(mc, generateCommonCTLRoot(mc, "C_OA_StartCall", res, 0), si, pullMode);
    }

    public static int getAudioDecoders(TSChannel mc, String puid, int resIdx, ArrayList<String> names)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        Element answer = request(mc, generateCommonCTLRoot(mc, "C_OA_GetAudioDecoders",
                new ResInfo(puid, "OA", resIdx), 0));
        int code = code(answer);
        for (Node n = answer.getFirstChild(); code == 0 && n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                names.add(((Element) n).getAttribute("Name"));
            }
        }
        return code;
    }

    /**
     * Fills IP, Port, Token1 (for the file request) and Token2 (for the data channel).
     */
    public static int requestTokenPair(TSChannel mc, Bundle bundle)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        Element root = Wire.newElement("Request");
        root.setAttribute("OptID", "C_SG_RequestTokenPair");
        Element answer = request(mc, root);
        int code = code(answer);
        if (code == 0) {
            bundle.putString("IP", answer.getAttribute("IP"));
            bundle.putInt("Port", Integer.parseInt(answer.getAttribute("Port")));
            bundle.putString("Token1", answer.getAttribute("Token1"));
            bundle.putString("Token2", answer.getAttribute("Token2"));
        }
        return code;
    }

    /**
     * Opens a stored file. A token already in si (a cloud file's Token1) goes with the request.
     */
    public static int voidFile(TSChannel mc, StoredFileInfo sfi, StreamInfo si, boolean pullMode)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        Element root = generateCommonCTLRoot(mc, "C_ST_VodFile", new ResInfo(sfi.mSrcPuid, "ST", sfi.mSrcResIdx), 0);
        root.setAttribute("FileID", sfi.mID);
        root.setAttribute("Offset", String.valueOf(sfi.mOffset));
        root.setAttribute("Cloud", String.valueOf(sfi.mInCloud));
        if (si.mToken != null) {
            root.setAttribute("Token", si.mToken);
        }
        return openStream(mc, root, si, pullMode);
    }

    public static int setPlayCMD(TSChannel mc, String fileId, String optId, ResInfo res)
            throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        Element root = generateCommonCTLRoot(mc, "C_ST_PlayCMD", res, 0);
        root.setAttribute("FileID", fileId);
        root.setAttribute("Cmd", optId);
        return code(request(mc, root));
    }
}
