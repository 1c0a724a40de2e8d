/*
 * Receives timed action notifications: a start with params, events with params, then an end with
 * no params.
 */
package com.bytedance.applog;

import org.json.JSONObject;

public interface ActionListener {
    void onActionStart(long timestamp, String action, JSONObject params);

    void onActionEvent(long timestamp, String action, JSONObject params);

    void onActionEnd(long timestamp, String action);
}
