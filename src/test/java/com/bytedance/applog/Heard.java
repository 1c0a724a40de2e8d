/*
 * The test double implements every listener interface and turns each call into one space-separated
 * line in a thread-safe FIFO queue. Tests either compare the whole queue with an expected list, or
 * poll it with a timeout for callbacks from other threads. Each line starts with a fixed word and
 * keeps only some arguments, which is why the expected strings leave the others out.
 */
package com.bytedance.applog;

import com.bytedance.applog.alink.AlinkCallback;
import com.bytedance.applog.profile.ProfileCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Writes down, a line each, what every listener of the library hears; as page provider it names "/home". */
class Heard implements EventCallback, EventV3Callback, ActionListener, JsonCallback, ResultCallback, ProfileCallback, AlinkCallback, PageInfoProvider {
    /**
     * The queue is unbounded, so add never blocks a library thread, while poll with a timeout lets
     * a test wait for asynchronous results.
     */
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();

    /**
     * The value argument is dropped; only name and key are logged.
     */
    public void onAppLogEvent(String name, String key, String value) {
        log.add("app " + name + " " + key);
    }

    public void onCustomEvent(String key, String value) {
        log.add("custom " + key + "=" + value);
    }

    public void onEventBatch(boolean flag, String first, String second, String third, String fourth, String fifth, String sixth) {
        // String.join writes a null argument as the word "null", so a missing value stays visible
        // in the line.
        log.add(String.join(" ", "batch", String.valueOf(flag), first, second, third, fourth, fifth, sixth));
    }

    public void onJsonEvent(boolean success, JSONObject data) {
        // optString yields an empty string when data has no event key.
        log.add("json " + success + " " + data.optString("event"));
    }

    public void onJsonResult(boolean success, JSONObject data) {
        log.add("jsonResult " + success + " " + data);
    }

    public void onEventRecorded(String eventName, String key, String label, long value, long extraValue, String extra) {
        // The extra string is left out; both long values are written in decimal.
        log.add(String.join(" ", "recorded", eventName, key, label, String.valueOf(value), String.valueOf(extraValue)));
    }

    public void onEventV3(String event, JSONObject params) {
        log.add("v3 " + event);
    }

    public void onActionStart(long timestamp, String action, JSONObject params) {
        log.add("start " + action);
    }

    public void onActionEvent(long timestamp, String action, JSONObject params) {
        // optInt gives 0 when params has no k.
        log.add("event " + action + " " + params.optInt("k"));
    }

    public void onActionEnd(long timestamp, String action) {
        log.add("end " + action);
    }

    public void onJsonReceived(JSONObject json) {
        log.add("received " + json.optInt("received"));
    }

    public void onResult(Result result) {
        log.add("result " + result.value);
    }

    public void onSuccess() {
        log.add("success");
    }

    public void onFail(int code) {
        log.add("fail " + code);
    }

    /**
     * A fixed path, together with the title "Home" and empty extras, means pages named through
     * this provider carry only these values plus any tracked data.
     */
    public String path() {
        return "/home";
    }

    public String title() {
        return "Home";
    }

    public JSONObject getExtras() {
        return new JSONObject();
    }

    public void onAlinkData(JSONObject data) {
        log.add("link " + data.optString("campaign") + " " + data.optString("id"));
    }
}
