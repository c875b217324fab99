/*
 * Settings of the stand-ins in stubs/servers, read from stubs/settings.properties.
 */
package com.melraro.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

public class StubSettings {
    private final Properties mProps = new Properties();

    public StubSettings(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            mProps.load(in);
        }
    }

    /**
     * stubs/settings.properties under the project folder (the system property project.dir, else
     * the working folder).
     */
    public static StubSettings load() throws IOException {
        return new StubSettings(new File(System.getProperty("project.dir", "."), "stubs/settings.properties"));
    }

    public String get(String key) {
        return mProps.getProperty(key);
    }

    public String host() {
        return get("host");
    }

    public int port(String name) {
        return Integer.parseInt(get(name + ".port"));
    }

    /**
     * The entries under prefix, by the rest of their key.
     */
    public TreeMap<String, String> section(String prefix) {
        TreeMap<String, String> map = new TreeMap<>();
        for (String key : mProps.stringPropertyNames()) {
            if (key.startsWith(prefix + ".")) {
                map.put(key.substring(prefix.length() + 1), mProps.getProperty(key));
            }
        }
        return map;
    }
}
