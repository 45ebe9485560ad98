// Stand-in for the database server's configuration: settings from system properties.
package com.zenvatra.graphdb;

public final class Config {

    public static final String DATA_DIRECTORY = "data.dir";

    private Config() {}

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static String getDataDirectory() {
        return getProperty(DATA_DIRECTORY, "data");
    }
}
