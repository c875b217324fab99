/*
 * Stand-in for the realtime channel: the socket.io namespace /camera_discuss_realtime on
 * netty-socketio. It keeps the PLAY_DURATION and PLAY_ERROR events that reach it, and emits
 * availability and played_times when a test or a try asks.
 */
package com.melraro.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RealtimeStandIn {
    public static final String NAMESPACE = "/camera_discuss_realtime";

    private final SocketIOServer mServer;
    private final SocketIONamespace mNamespace;
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<?, ?>> mData = Collections.synchronizedList(new ArrayList<Map<?, ?>>());

    public RealtimeStandIn(StubSettings settings) {
        Configuration config = new Configuration();
        config.setHostname(settings.host());
        config.setPort(settings.port("realtime"));
        config.getSocketConfig().setReuseAddress(true);
        mServer = new SocketIOServer(config);
        mNamespace = mServer.addNamespace(NAMESPACE);
        keep("PLAY_DURATION");
        keep("PLAY_ERROR");
    }

    private void keep(final String event) {
        mNamespace.addEventListener(event, Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ackSender) {
                synchronized (mEvents) {
                    mEvents.add(event);
                    mData.add(data);
                }
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop();
    }

    /**
     * The data of each kept event of that name, oldest first.
     */
    public List<Map<?, ?>> events(String event) {
        List<Map<?, ?>> list = new ArrayList<>();
        synchronized (mEvents) {
            for (int i = 0; i < mEvents.size(); i++) {
                if (mEvents.get(i).equals(event)) {
                    list.add(mData.get(i));
                }
            }
        }
        return list;
    }

    public int clients() {
        return mNamespace.getAllClients().size();
    }

    public void emitAvailability() {
        mNamespace.getBroadcastOperations().sendEvent("availability");
    }

    public void emitPlayedTimes(int times) {
        mNamespace.getBroadcastOperations().sendEvent("played_times", times);
    }
}
