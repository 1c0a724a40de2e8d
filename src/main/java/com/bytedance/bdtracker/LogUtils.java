package com.bytedance.bdtracker;

import android.util.Log;

public class LogUtils {
    /**
     * Returns flag, and logs the message as a warning when flag is true.
     */
    public static boolean warnIf(boolean flag, String message) {
        if (flag) {
            Log.w("AppLog", message);
        }
        return flag;
    }
}
