/*
 * Starts the stand-ins of stubs/servers once per JVM, with stubs/settings.properties, and points
 * the JVM's HTTP proxy at the subscription stand-in.
 */
package com.melraro.stubs;

import android.content.Context;

import com.melraro.channel.MC;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.util.Map;

public class StandIns {
    public static StubSettings settings;
    public static PlatformStandIn platform;
    public static SubscriptionStandIn subscription;
    public static RealtimeStandIn realtime;

    public static synchronized void start() throws IOException {
        if (platform != null) {
            return;
        }
        settings = StubSettings.load();
        platform = new PlatformStandIn(settings);
        platform.start();
        subscription = new SubscriptionStandIn(settings);
        subscription.start();
        realtime = new RealtimeStandIn(settings);
        realtime.start();
        System.setProperty("http.proxyHost", settings.host());
        System.setProperty("http.proxyPort", String.valueOf(settings.port("subscription")));
    }

    /**
     * An MC logged in with the settings' first account, once its login has ended (or 5 s passed);
     * its connect status tells how it went.
     */
    public static MC login(Context context, String clientName) throws InterruptedException {
        Map.Entry<String, String> account = settings.section("account").firstEntry();
        MC mc = new MC(context, settings.host(), settings.port("platform.control"), account.getKey(),
                account.getValue().getBytes(), "tv", clientName, false);
        mc.create();
        long end = System.currentTimeMillis() + 5000;
        while (mc.getConnectStatus() == 3001 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return mc;
    }

    /**
     * Robolectric's H.264 decoder, passing each input through, with room for whole frames.
     */
    public static void addPassThroughDecoder() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }
}
