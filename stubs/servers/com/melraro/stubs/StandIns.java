/*
 * Starts the stand-ins of stubs/servers once per JVM, with stubs/settings.properties, and points
 * the JVM's HTTP proxy at the subscription stand-in.
 */
package com.melraro.stubs;

import java.io.IOException;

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
}
