package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver for event notifications. Added with AppLog.addEventCallback and dropped with
 * removeEventCallback.
 */
public interface EventCallback {
    void onAppLogEvent(String name, String key, String value);

    void onCustomEvent(String key, String value);

    /**
     * Declared to throw JSONException, so whoever calls it must catch or declare it.
     */
    void onEventBatch(boolean flag, String first, String second, String third, String fourth, String fifth, String sixth) throws JSONException;

    void onJsonEvent(boolean success, JSONObject data);

    void onJsonResult(boolean success, JSONObject data);
}
