/*
 * Stand-in for the video platform (a server that commands cameras, which can't be had): on
 * loopback, a control port that takes logins and requests from MC, and a data port that streams
 * the stand-in devices' frames (each device one live stream, however many sessions watch it),
 * plays stored files, and keeps talk, call and published frames.
 * Ports, accounts, devices and files come from stubs/settings.properties.
 */
package com.melraro.stubs;

import com.melraro.channel.Wire;

import org.w3c.dom.Element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformStandIn {
    public enum Fault {NONE, BROKEN_VIDEO, HOLD}

    private static final int CODE_REFUSED = 2001;
    private static final int CODE_UNKNOWN = 2004;

    static class StoredFile {
        final String puid;
        final int idx;
        final long begin;
        final long end;
        final boolean cloud;

        StoredFile(String spec) {
            String[] f = spec.split(",");
            puid = f[0];
            idx = Integer.parseInt(f[1]);
            begin = Long.parseLong(f[2]);
            end = Long.parseLong(f[3]);
            cloud = Boolean.parseBoolean(f[4]);
        }
    }

    static class Session {
        String kind;
        StandInDevice device;
        StoredFile file;
        String fileId;
        volatile boolean paused;
        volatile float speed = 1;
        volatile Socket socket;
    }

    private final StubSettings mSettings;
    private final Map<String, String> mAccounts;
    private final Map<String, StandInDevice> mDevices = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> mFiles = new ConcurrentHashMap<>();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final Map<String, String> mTokenPairs = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> mReceived = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> mPublished = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mVideoEnded = new ConcurrentHashMap<>();
    private final Map<String, Integer> mDataConnections = new ConcurrentHashMap<>();
    private final Map<String, Integer> mLoggedIn = new ConcurrentHashMap<>();
    private final List<Socket> mOpen = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket mControl;
    private ServerSocket mData;

    public PlatformStandIn(StubSettings settings) {
        mSettings = settings;
        mAccounts = settings.section("account");
        for (Map.Entry<String, String> e : settings.section("device").entrySet()) {
            mDevices.put(e.getKey(), new StandInDevice(e.getKey(), e.getValue()));
        }
        for (Map.Entry<String, String> e : settings.section("file").entrySet()) {
            mFiles.put(e.getKey(), new StoredFile(e.getValue()));
        }
    }

    public void start() throws IOException {
        InetAddress host = InetAddress.getByName(mSettings.host());
        mControl = new ServerSocket(mSettings.port("platform.control"), 50, host);
        mData = new ServerSocket(mSettings.port("platform.data"), 50, host);
        accept(mControl, true);
        accept(mData, false);
    }

    public void stop() throws IOException {
        mControl.close();
        mData.close();
        synchronized (mOpen) {
            for (Socket s : mOpen) {
                s.close();
            }
        }
    }

    /**
     * Makes a device send broken video, or hold new data connections without answering.
     */
    public void setFault(String puid, Fault fault) {
        mDevices.get(puid).fault = fault;
    }

    /**
     * Drops the data connections open to a device.
     */
    public void dropConnections(String puid) throws IOException {
        for (Session s : mSessions.values()) {
            if (s.device != null && s.device.puid.equals(puid) && s.socket != null) {
                s.socket.close();
            }
        }
    }

    /**
     * The talk and call frames that reached a device (an empty frame as an empty array).
     */
    public List<byte[]> received(String puid) {
        return list(mReceived, puid);
    }

    /**
     * The video frames published through the channel that logged in with that client name.
     */
    public List<byte[]> published(String channel) {
        return list(mPublished, channel);
    }

    /**
     * How many data connections a device has answered.
     */
    public int dataConnections(String puid) {
        return mDataConnections.getOrDefault(puid, 0);
    }

    /**
     * How many control connections are logged in as user now.
     */
    public int loggedIn(String user) {
        return mLoggedIn.getOrDefault(user, 0);
    }

    public boolean videoEnded(String channel) {
        return mVideoEnded.containsKey(channel);
    }

    private static List<byte[]> list(Map<String, List<byte[]>> map, String key) {
        return map.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<byte[]>()));
    }

    private void accept(final ServerSocket server, final boolean control) {
        Thread t = new Thread("stand-in-" + server.getLocalPort()) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        mOpen.add(s);
                        Thread worker = new Thread("stand-in-conn") {
                            @Override
                            public void run() {
                                try {
                                    if (control) {
                                        serveControl(s);
                                    } else {
                                        serveData(s);
                                    }
                                } catch (Exception e) {
                                    // the peer went away
                                } finally {
                                    mOpen.remove(s);
                                    try {
                                        s.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void serveControl(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        String[] login = {null};
        try {
            serveControl(in, out, login);
        } finally {
            if (login[0] != null) {
                mLoggedIn.merge(login[0], -1, Integer::sum);
            }
        }
    }

    private void serveControl(DataInputStream in, DataOutputStream out, String[] login) throws Exception {
        String user = null;
        String channel = null;
        while (true) {
            Wire.Msg m = Wire.read(in);
            if (m.kind == Wire.VIDEO) {
                published(channel).add(m.data);
            } else if (m.kind == Wire.VIDEO_END) {
                mVideoEnded.put(channel, true);
            } else if (m.kind == Wire.REQUEST || m.kind == Wire.NOTIFY) {
                Element req = Wire.parse(m.data);
                Element ans = Wire.newElement("Response");
                int code;
                if ("Login".equals(req.getAttribute("OptID"))) {
                    String name = req.getAttribute("User");
                    String password = new String(android.util.Base64.decode(req.getAttribute("Password"),
                            android.util.Base64.NO_WRAP), "UTF-8");
                    boolean ok = password.equals(mAccounts.get(name));
                    user = ok ? name : null;
                    channel = req.getAttribute("Client");
                    if (ok && login[0] == null) {
                        login[0] = name;
                        mLoggedIn.merge(name, 1, Integer::sum);
                    }
                    code = ok ? 0 : CODE_REFUSED;
                } else if (user == null) {
                    code = CODE_REFUSED;
                } else {
                    code = handle(req, ans);
                }
                ans.setAttribute("Code", String.valueOf(code));
                if (m.kind == Wire.REQUEST) {
                    Wire.write(out, Wire.ANSWER, m.number, Wire.toBytes(ans));
                }
            }
        }
    }

    private int handle(Element req, Element ans) {
        String opt = req.getAttribute("OptID");
        String type = req.getAttribute("Type");
        StandInDevice device = mDevices.get(req.getAttribute("ObjID"));
        if ("Keepalive".equals(opt)) {
            return 0;
        }
        if ("C_SG_RequestTokenPair".equals(opt)) {
            String token1 = UUID.randomUUID().toString();
            String token2 = UUID.randomUUID().toString();
            mTokenPairs.put(token1, token2);
            ans.setAttribute("IP", mSettings.host());
            ans.setAttribute("Port", String.valueOf(mSettings.port("platform.data")));
            ans.setAttribute("Token1", token1);
            ans.setAttribute("Token2", token2);
            return 0;
        }
        if ("C_ST_VodFile".equals(opt) || "C_ST_PlayCMD".equals(opt)) {
            String fileId = req.getAttribute("FileID");
            StoredFile file = mFiles.get(fileId);
            if (file == null || device == null || !file.puid.equals(device.puid)) {
                return CODE_UNKNOWN;
            }
            if ("C_ST_PlayCMD".equals(opt)) {
                return playCommand(fileId, req.getAttribute("Cmd"));
            }
            Session session = new Session();
            session.kind = "FILE";
            session.device = device;
            session.file = file;
            session.fileId = fileId;
            String token = UUID.randomUUID().toString();
            if (file.cloud) {
                token = mTokenPairs.remove(req.getAttribute("Token"));
                if (token == null) {
                    return CODE_REFUSED;
                }
            }
            return open(session, token, ans);
        }
        if (device == null) {
            return CODE_UNKNOWN;
        }
        if ("C_IV_StartKeyFrame".equals(opt)) {
            device.keyFrameAsked = true;
            return 0;
        }
        if ("C_OA_GetAudioDecoders".equals(opt)) {
            Element decoder = ans.getOwnerDocument().createElement("Decoder");
            decoder.setAttribute("Name", "ADPCM");
            ans.appendChild(decoder);
            return 0;
        }
        Session session = new Session();
        session.device = device;
        if ("C_OA_StartTalk".equals(opt)) {
            session.kind = "TALK";
        } else if ("C_OA_StartCall".equals(opt)) {
            session.kind = "CALL";
        } else if (opt.equals("C_" + type + "_StartStream") || opt.equals("C_" + type + "_StartTranscodeStream")) {
            if (!type.equals("IV") && !type.equals("IA") && !type.equals("GPS")) {
                return CODE_UNKNOWN;
            }
            session.kind = type;
        } else {
            return CODE_UNKNOWN;
        }
        return open(session, UUID.randomUUID().toString(), ans);
    }

    private int open(Session session, String token, Element ans) {
        mSessions.put(token, session);
        ans.setAttribute("IP", mSettings.host());
        ans.setAttribute("Port", String.valueOf(mSettings.port("platform.data")));
        ans.setAttribute("Token", token);
        return 0;
    }

    /**
     * Cmd: Pause, Resume, or Speed:factor.
     */
    private int playCommand(String fileId, String cmd) {
        for (Session s : mSessions.values()) {
            if (fileId.equals(s.fileId)) {
                if ("Pause".equals(cmd)) {
                    s.paused = true;
                } else if ("Resume".equals(cmd)) {
                    s.paused = false;
                } else if (cmd.startsWith("Speed:")) {
                    s.speed = Float.parseFloat(cmd.substring(6));
                } else {
                    return CODE_UNKNOWN;
                }
            }
        }
        return 0;
    }

    private void serveData(final Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        final DataOutputStream out = new DataOutputStream(s.getOutputStream());
        Wire.Msg token = Wire.read(in);
        final Session session = mSessions.get(new String(token.data, "UTF-8"));
        if (session == null) {
            Wire.write(out, Wire.STATUS, CODE_UNKNOWN, new byte[0]);
            return;
        }
        if (session.device.fault == Fault.HOLD) {
            while (in.read() != -1) {
                // held without an answer until the client gives up
            }
            return;
        }
        session.socket = s;
        mDataConnections.merge(session.device.puid, 1, Integer::sum);
        Wire.write(out, Wire.STATUS, 0, new byte[0]);
        if (session.file != null) {
            final int[] number = {0};
            stream(session, session.device.new Source(false), (type, frame) -> {
                Wire.write(out, type, number[0]++, frame);
                return true;
            });
            return;
        }
        StandInDevice.Viewer viewer = new StandInDevice.Viewer(s, out, session.kind);
        if (!session.kind.equals("CALL")) {
            watch(session.device, viewer);
        }
        try {
            List<byte[]> received = received(session.device.puid);
            while (true) {
                byte[] data = Wire.read(in).data;
                if (session.kind.equals("TALK") || session.kind.equals("CALL")) {
                    received.add(data);
                }
            }
        } finally {
            session.device.leave(viewer);
        }
    }

    /**
     * Adds a viewer to the device's live stream; the first one starts the stream.
     */
    private void watch(final StandInDevice device, StandInDevice.Viewer viewer) {
        if (!device.watch(viewer)) {
            return;
        }
        final Session live = new Session();
        live.device = device;
        Thread t = new Thread("stand-in-live-" + device.puid) {
            @Override
            public void run() {
                try {
                    stream(live, device.new Source(true), device::broadcast);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Makes the session's frames on its clock and hands them to the sink, until the sink takes no
     * more (or a stored file ends).
     */
    private void stream(Session session, StandInDevice.Source source, StandInDevice.Sink sink) throws Exception {
        try {
            sendFrames(session, source, sink);
        } finally {
            source.close();
        }
    }

    private void sendFrames(Session session, StandInDevice.Source source, StandInDevice.Sink sink)
            throws Exception {
        StandInDevice device = session.device;
        // a live stream carries audio and GPS beside the video; a stored file only video
        boolean live = session.file == null;
        long frameMs = 1000 / device.fps;
        long audioMs = StandInDevice.AUDIO_SAMPLES * 1000 / 8000;
        long streamMs = 0;
        long nextVideo = 0;
        long nextAudio = 0;
        long nextGps = 0;
        long fileEndMs = session.file == null ? Long.MAX_VALUE : (session.file.end - session.file.begin) * 1000;
        while (true) {
            if (streamMs >= nextVideo) {
                if (streamMs >= fileEndMs) {
                    sink.send(Wire.END, new byte[0]);
                    return;
                }
                if (!sink.send(1, source.video(streamMs))) {
                    return;
                }
                nextVideo += frameMs;
            }
            if (live && streamMs >= nextAudio) {
                if (!sink.send(2, source.audio(streamMs))) {
                    return;
                }
                nextAudio += audioMs;
            }
            if (live && streamMs >= nextGps) {
                if (!sink.send(4, device.gps(streamMs))) {
                    return;
                }
                nextGps += 1000;
            }
            long next = live ? Math.min(nextVideo, Math.min(nextAudio, nextGps)) : nextVideo;
            do {
                Thread.sleep(Math.max(1, (long) ((next - streamMs) / session.speed)));
            } while (session.paused);
            streamMs = next;
        }
    }
}
