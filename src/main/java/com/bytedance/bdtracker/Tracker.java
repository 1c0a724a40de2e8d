/*
 * Holds recorded events in memory, tells registered handlers of each one, and uploads batches as
 * one JSON body built from AppLogInstance's header info, events and payload. flush copies the
 * queue under the lock, uploads outside it, and removes that copy only after a 2xx answer, so
 * records added meanwhile stay queued. Results go to the event callbacks and the JSON callback.
 */
package com.bytedance.bdtracker;

import android.net.Uri;
import android.util.Log;

import com.bytedance.applog.EventCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker: the queue of recorded events and their upload to the collecting server.
 */
public class Tracker {
    final List<RecordHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this Tracker's monitor: add, clear and both steps of flush synchronize on it.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    private final AppLogInstance appLog;

    Tracker(AppLogInstance appLog) {
        this.appLog = appLog;
    }

    synchronized void add(JSONObject record) {
        queue.add(record);
        // Handlers run while the lock is held, so a slow handler delays add, clear and flush.
        for (RecordHandler handler : handlers) {
            handler.onRecord(record);
        }
    }

    synchronized void clear() {
        queue.clear();
    }

    /**
     * Uploads the queued records; those sent leave the queue once a server took them.
     */
    void flush() {
        List<JSONObject> records;
        synchronized (this) {
            records = new ArrayList<>(queue);
        }
        if (upload(records) / 100 == 2) {
            synchronized (this) {
                // Only the uploaded copy is removed; on failure everything stays queued for the
                // next flush.
                queue.removeAll(records);
            }
        }
    }

    /**
     * Posts the records to the URLs in order until one answers 2xx; returns the last HTTP status, or -1.
     */
    int upload(List<JSONObject> records) {
        JSONObject header = appLog.getHeaderInfo();
        String body = AppLogInstance.json("header", header, "events", new JSONArray(records), "payload", appLog.payload).toString();
        StringBuilder answer = new StringBuilder();
        String url = null;
        int status = -1;
        // With no URL, status stays -1 and url stays null, so the log line ends "to null: -1".
        for (String each : appLog.urls) {
            Uri uri = Uri.parse(each);
            // A non-null whitelist skips URLs whose host is not listed.
            if (appLog.whitelist != null && !appLog.whitelist.contains(uri.getHost())) {
                continue;
            }
            Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> param : appLog.customParams.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.toString();
            try {
                status = appLog.networkClient.post(url, body, appLog.extraHeaders, answer);
            } catch (IOException e) {
                status = -1;
            }
            // Stops at the first 2xx answer; otherwise status keeps the last attempt's code, so a
            // 500 followed by an IOException ends at -1.
            if (status / 100 == 2) {
                break;
            }
        }
        boolean success = status / 100 == 2;
        appLog.log("upload of " + records.size() + " records to " + url + ": " + status);
        try {
            // Only 2xx bodies are appended and the loop stops at the first, so answer holds one
            // body on success. A body that is not JSON throws here and skips all callbacks.
            JSONObject result = success ? new JSONObject(answer.toString()) : null;
            for (EventCallback callback : appLog.eventCallbacks) {
                callback.onJsonResult(success, result);
                callback.onEventBatch(success, url, header.optString("aid"), header.optString("device_id"), header.optString("install_id"), header.optString("user_unique_id"), header.optString("channel"));
            }
            if (result != null && appLog.jsonCallback != null) {
                appLog.jsonCallback.onJsonReceived(result);
            }
        } catch (JSONException e) {
            Log.w(appLog.logTag, "answer of " + url + " is not JSON", e);
        }
        return status;
    }
}
