package com.bytedance.applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Added with addEventV3Callback. eventName, tag and event are declared non-null, while params may
 * be null.
 */
public interface EventV3Callback {
    void onEventRecorded(@NonNull String eventName, @NonNull String tag, String label, long value, long extraValue, String extra);

    void onEventV3(@NonNull String event, @Nullable JSONObject params);
}
