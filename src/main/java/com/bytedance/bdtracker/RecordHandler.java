package com.bytedance.bdtracker;

import org.json.JSONObject;

/**
 * Registered with registerHandler; called with each record the tracker queues.
 */
public interface RecordHandler {
    void onRecord(JSONObject record);
}
