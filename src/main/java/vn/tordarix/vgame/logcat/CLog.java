package vn.tordarix.vgame.logcat;

import android.util.Log;

import vn.tordarix.vgame.configuration.Configuration;

/**
 * The app's log, written to logcat only while Configuration.DEBUG is on. Safe from any thread.
 */
public class CLog {

    public static void d(String tag, String msg) {
        if (Configuration.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (Configuration.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (Configuration.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
