package com.calbedex.track.config;

/**
 * Settings of the tracking requests: the server that HttpRequester.execute prefixes, and whether
 * info lines and stack traces are logged.
 */
public final class TrackConfig {
    public static String baseUrl = "http://track.stat.example/";
    public static boolean debug;

    private TrackConfig() {
    }
}
