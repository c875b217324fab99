/*
 * Stand-in for the realtime channel: the socket.io namespace /camera_discuss_realtime on
 * netty-socketio. It keeps the PLAY_DURATION and PLAY_ERROR events that reach it, and emits
 * availability and played_times to a client, by the order it joined in, when a test or a try asks.
 */
package com.melraro.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RealtimeStandIn {
    public static final String NAMESPACE = "/camera_discuss_realtime";

    private final SocketIOServer mServer;
    private final SocketIONamespace mNamespace;
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<?, ?>> mData = Collections.synchronizedList(new ArrayList<Map<?, ?>>());
    private final List<SocketIOClient> mClients = Collections.synchronizedList(new ArrayList<SocketIOClient>());
    private final ScheduledExecutorService mPollFlusher = Executors.newSingleThreadScheduledExecutor();

    public RealtimeStandIn(StubSettings settings) {
        Configuration config = new Configuration();
        config.setHostname(settings.host());
        config.setPort(settings.port("realtime"));
        config.getSocketConfig().setReuseAddress(true);
        mServer = new SocketIOServer(config);
        mNamespace = mServer.addNamespace(NAMESPACE);
        mNamespace.addConnectListener(mClients::add);
        // netty-socketio answers the poll in flight once, when the websocket probe comes. A client
        // that has that answer before the probe's pong polls again, and upgrades only once that poll
        // is answered; so, as engine.io's own server does, polling gets a no-op every 100 ms until
        // the client has upgraded.
        mServer.addPingListener(client -> flushPolling(((NamespaceClient) client).getBaseClient()));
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

    private void flushPolling(ClientHead client) {
        mPollFlusher.schedule(() -> {
            if (client.isConnected() && client.getCurrentTransport() == Transport.POLLING) {
                client.send(new Packet(PacketType.NOOP, client.getEngineIOVersion()), Transport.POLLING);
                flushPolling(client);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop();
        mPollFlusher.shutdownNow();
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

    /**
     * How many clients have joined the namespace so far: the number the next one to join gets.
     */
    public int joined() {
        return mClients.size();
    }

    public void emitAvailability(int client) {
        mClients.get(client).sendEvent("availability");
    }

    public void emitPlayedTimes(int client, int times) {
        mClients.get(client).sendEvent("played_times", times);
    }
}
