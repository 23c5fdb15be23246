// Stand-in for the location library's TSLog: android.util.Log plus a bounded in-memory log (for emailLog) and box formatters.
package com.dorbefen.locationmanager.logger;

import android.util.Log;
import java.util.ArrayDeque;

public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String msg) { Log.d(TAG, keep("D", msg)); }
        public void debug(String msg, Throwable t) { Log.d(TAG, keep("D", msg + " " + t), t); }
        public void info(String msg) { Log.i(TAG, keep("I", msg)); }
        public void warn(String msg) { Log.w(TAG, keep("W", msg)); }
        public void error(String msg) { Log.e(TAG, keep("E", msg)); }
    }

    private static synchronized String keep(String level, String msg) {
        lines.addLast(level + " " + msg);
        while (lines.size() > 1000) lines.removeFirst();
        return msg;
    }

    /** The kept log lines, oldest first. */
    public static synchronized String dump() { return String.join("\n", lines); }

    public static String header(String title) { return "\n╔═════════════════════════════\n║ " + title + "\n╠═════════════════════════════\n"; }
    public static String boxRow(String row) { return "║ " + row + "\n"; }
    public static String error(String msg) { return "‼️ " + msg; }
    public static String warn(String msg) { return "⚠️ " + msg; }
}
