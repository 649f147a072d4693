package com.calbedex.http;

import android.util.Log;

import com.calbedex.track.config.TrackConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Info lines are kept (while TrackConfig.debug) until flush writes them out; errors are written at
 * once, after the kept lines.
 */
final class DsLog {
    private static final List<String[]> pending = new ArrayList<String[]>();

    static void info(String tag, String msg) {
        if (TrackConfig.debug) {
            synchronized (pending) {
                pending.add(new String[]{tag, msg});
            }
        }
    }

    static void error(String tag, String msg) {
        flush();
        Log.e(tag, msg);
    }

    static void flush() {
        synchronized (pending) {
            for (String[] line : pending) {
                Log.i(line[0], line[1]);
            }
            pending.clear();
        }
    }
}
