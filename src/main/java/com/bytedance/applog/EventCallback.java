/*
 * Listener added with addEventCallback and removed with removeEventCallback; it receives logged
 * events, custom key-value pairs, per-batch results with url and ids, and JSON outcomes.
 */
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventCallback {
    void onAppLogEvent(String category, String event, String params);

    void onCustomEvent(String key, String value);

    void onEventBatch(boolean success, String url, String aid, String deviceId, String installId, String userUniqueId, String channel) throws JSONException;

    void onJsonEvent(boolean success, JSONObject data);

    void onJsonResult(boolean success, JSONObject data);
}
