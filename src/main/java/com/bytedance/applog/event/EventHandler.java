package com.bytedance.applog.event;

import org.json.JSONObject;

/**
 * Installed with setEventHandler. Returns the params to record for an event, or null to drop it.
 */
public interface EventHandler {
    JSONObject handle(String event, JSONObject params);
}
