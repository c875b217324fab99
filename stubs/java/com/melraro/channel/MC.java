/*
 * Stand-in for the video platform's client SDK: MC, the control connection that logs in to the
 * platform (here the platform stand-in in stubs/servers) and carries requests and published video.
 */
package com.melraro.channel;

import android.content.Context;
import android.util.Base64;

import org.w3c.dom.Element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;

public class MC implements TSChannel {
    public static final int STATUS_PENDING = 3001;
    public static final int STATUS_UNREACHABLE = -1;
    private static final long ANSWER_TIMEOUT_MS = 10000;
    private static final long KEEPALIVE_MS = 5000;
    private static final byte[] VIDEO_END_MARK = new byte[0];

    private final String mAddress;
    private final int mPort;
    private final String mUser;
    private final byte[] mPassword;
    private final String mEp;
    private final String mClientName;
    private volatile int mStatus = STATUS_PENDING;
    private volatile boolean mClosed;
    private Socket mSocket;
    private DataOutputStream mOut;
    private final AtomicInteger mSeq = new AtomicInteger();
    private final Map<Integer, ArrayBlockingQueue<Element>> mWaiting = new HashMap<>();
    private final ArrayBlockingQueue<byte[]> mVideo = new ArrayBlockingQueue<>(30);
    private Thread mVideoWriter;
    private Thread mLoop;

    public MC(Context context, String address, int port, String user, byte[] password, String ep,
              String clientName, boolean fixedAddress) {
        mAddress = address;
        mPort = port;
        mUser = user;
        mPassword = password;
        mEp = ep;
        mClientName = clientName;
    }

    /**
     * Starts the login: 3001 while it runs.
     */
    public int create() {
        new Thread("MC-" + mUser) {
            @Override
            public void run() {
                connectAndRead();
            }
        }.start();
        return STATUS_PENDING;
    }

    private void connectAndRead() {
        DataInputStream in;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mAddress, mPort), 5000);
            synchronized (this) {
                mSocket = socket;
                mOut = new DataOutputStream(socket.getOutputStream());
                if (mClosed) {
                    socket.close();
                    return;
                }
            }
            in = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            mStatus = STATUS_UNREACHABLE;
            return;
        }
        Thread login = new Thread("MC-login") {
            @Override
            public void run() {
                try {
                    Element req = Wire.newElement("Request");
                    req.setAttribute("OptID", "Login");
                    req.setAttribute("User", mUser);
                    req.setAttribute("Password", Base64.encodeToString(mPassword, Base64.NO_WRAP));
                    req.setAttribute("EP", mEp);
                    req.setAttribute("Client", mClientName);
                    Element answer = transact(req, true);
                    mStatus = Integer.parseInt(answer.getAttribute("Code"));
                } catch (Exception e) {
                    mStatus = STATUS_UNREACHABLE;
                }
            }
        };
        login.start();
        try {
            while (true) {
                Wire.Msg msg = Wire.read(in);
                if (msg.kind == Wire.ANSWER) {
                    ArrayBlockingQueue<Element> q;
                    synchronized (mWaiting) {
                        q = mWaiting.remove(msg.number);
                    }
                    if (q != null) {
                        q.offer(Wire.parse(msg.data));
                    }
                }
            }
        } catch (IOException e) {
            mClosed = true;
            if (mStatus == STATUS_PENDING) {
                mStatus = STATUS_UNREACHABLE;
            }
        }
    }

    /**
     * 3001 while logging in, 0 once logged in, else the refusal (2001 wrong user or password).
     */
    public int getConnectStatus() {
        return mStatus;
    }

    /**
     * Keeps the connection alive on a thread of its own.
     */
    public synchronized void startLoop() {
        if (mLoop != null) {
            return;
        }
        mLoop = new Thread("MC-loop") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted() && !mClosed) {
                        Thread.sleep(KEEPALIVE_MS);
                        Element ping = Wire.newElement("Request");
                        ping.setAttribute("OptID", "Keepalive");
                        transact(ping, false);
                    }
                } catch (InterruptedException | IOException | ParserConfigurationException e) {
                    // stopped, or the connection is gone
                }
            }
        };
        mLoop.start();
    }

    public void stopLoop() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = mLoop;
            mLoop = null;
        }
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    public void delete() {
        Socket socket;
        synchronized (this) {
            mClosed = true;
            socket = mSocket;
        }
        if (mVideoWriter != null) {
            mVideoWriter.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPlatform() {
        return true;
    }

    @Override
    public Element transact(Element request, boolean waitAnswer) throws IOException, InterruptedException {
        DataOutputStream out = mOut;
        if (mClosed || out == null) {
            throw new IOException("not connected");
        }
        int seq = mSeq.incrementAndGet();
        ArrayBlockingQueue<Element> q = new ArrayBlockingQueue<>(1);
        if (waitAnswer) {
            synchronized (mWaiting) {
                mWaiting.put(seq, q);
            }
        }
        Wire.write(out, waitAnswer ? Wire.REQUEST : Wire.NOTIFY, seq, Wire.toBytes(request));
        if (!waitAnswer) {
            return null;
        }
        Element answer = q.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (answer == null) {
            synchronized (mWaiting) {
                mWaiting.remove(seq);
            }
            throw new IOException("no answer to " + request.getAttribute("OptID"));
        }
        return answer;
    }

    @Override
    public int sendVideoFrame(ByteBuffer frame) {
        if (mClosed || mOut == null) {
            return -1;
        }
        startVideoWriter();
        byte[] data = new byte[frame.remaining()];
        frame.duplicate().get(data);
        return mVideo.offer(data) ? 0 : 4001;
    }

    @Override
    public int stopVideo() {
        if (mClosed || mOut == null) {
            return -1;
        }
        startVideoWriter();
        // the end mark goes in whatever the caller's interrupt flag, which is kept for it
        boolean interrupted = Thread.interrupted();
        try {
            mVideo.put(VIDEO_END_MARK);
            return 0;
        } catch (InterruptedException e) {
            return -1;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized void startVideoWriter() {
        if (mVideoWriter != null) {
            return;
        }
        mVideoWriter = new Thread("MC-video") {
            @Override
            public void run() {
                int n = 0;
                try {
                    while (!mClosed) {
                        byte[] data = mVideo.take();
                        if (data == VIDEO_END_MARK) {
                            Wire.write(mOut, Wire.VIDEO_END, n, data);
                        } else {
                            Wire.write(mOut, Wire.VIDEO, n++, data);
                        }
                    }
                } catch (InterruptedException | IOException e) {
                    mClosed = true;
                }
            }
        };
        mVideoWriter.start();
    }
}
