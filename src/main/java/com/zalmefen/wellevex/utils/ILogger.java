package com.zalmefen.wellevex.utils;

import android.util.Log;

/**
 * The SDK's logger: writes to android.util.Log while {@link #enabled} is on.
 */
public class ILogger {

    /** Switches the SDK's logging (EnableMCPPDebugLog). */
    public static boolean enabled = true;

    public static void d(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }
}
