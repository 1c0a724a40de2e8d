package com.bytedance.applog.alink;

import org.json.JSONObject;

/**
 * Set with setAlinkCallback. Receives a deep link's query parameters and the link itself.
 */
public interface AlinkCallback {
    void onAlinkData(JSONObject data);
}
