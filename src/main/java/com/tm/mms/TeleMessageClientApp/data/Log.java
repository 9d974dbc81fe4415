/*
 * Thin static wrapper over android.util.Log in which each level method forwards directly.
 * isLoggable answers true for every tag and level once createInstance has found the app
 * debuggable. Otherwise it defers to the platform's own check.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's own logger: every call goes to android.util.Log. It works before createInstance, which
 * reads once whether the app is debuggable (a provider calls it before the Application exists);
 * a debuggable app logs at every level.
 */
public class Log {
    /** The longest text android.util.Log keeps in one entry. */
    private static final int MAX_ENTRY = 4000;
    private static boolean sCreated;
    private static boolean sDebuggable;

    public static synchronized void createInstance(Context context) {
        // Later calls and a null context change nothing. Before the first successful call,
        // sDebuggable is false, so isLoggable depends only on the platform setting.
        if (!sCreated && context != null) {
            sCreated = true;
            sDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static boolean isLoggable(String tag, int level) {
        // The level methods below do not consult this, so callers check it themselves.
        return sDebuggable || android.util.Log.isLoggable(tag, level);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /** Logs a server answer, however long, in entries that android.util.Log keeps whole. */
    public static void bigNetworkTrace(String tag, String msg) {
        // Splits the text into pieces of at most MAX_ENTRY characters: 9000 characters are logged
        // as 4000, 4000 and 1000. An empty message logs nothing.
        for (int start = 0; start < msg.length(); start += MAX_ENTRY) {
            android.util.Log.d(tag, msg.substring(start, Math.min(msg.length(), start + MAX_ENTRY)));
        }
    }
}
