/*
 * Receives one JSON object; registered with addJsonListener and returned by getJsonCallback.
 */
package com.bytedance.applog;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonReceived(JSONObject json);
}
