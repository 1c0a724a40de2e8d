package com.bytedance.bdtracker;

import android.util.Log;

public class c1 {
    /**
     * Returns flag, and logs the message as a warning when flag is true.
     */
    public static boolean u(boolean flag, String message) {
        if (flag) {
            Log.w("AppLog", message);
        }
        return flag;
    }
}
