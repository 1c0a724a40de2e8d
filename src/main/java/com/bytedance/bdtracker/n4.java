package com.bytedance.bdtracker;

import org.json.JSONObject;

/**
 * Registered with registerHandler; called with each record the tracker queues.
 */
public interface n4 {
    void onRecord(JSONObject record);
}
