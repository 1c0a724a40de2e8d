/*
 * Robolectric tests drive an AppLogInstance, and at first the static AppLog entry point, through
 * start-up, ids, header, settings, event recording, uploads, sessions, profiles, listeners, and
 * page, view and deep-link tracking. Results are read from three places: the recorded list filled
 * by the handler that started() registers, the Heard queue that logs each listener call as a
 * string, and the static Collector.records array filled by posts to a local HTTP server.
 * Collector.records is static and is never cleared between tests, so upload tests count from a
 * before value or search from the newest record.
 */
package com.bytedance.applog;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bytedance.bdtracker.AppLogInstance;
import com.bytedance.bdtracker.PreferenceStore;
import com.sun.net.httpserver.HttpServer;
import stubs.Collector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every record the instance hands to its registered handler, in arrival order.
     */
    private final List<JSONObject> recorded = new ArrayList<>();
    /**
     * One object fills every listener role; its queue lets tests compare the whole call sequence
     * or poll for callbacks that arrive on other threads.
     */
    private final Heard heard = new Heard();
    private HttpServer server;

    @After
    public void stopCollector() {
        // server stays null in tests that never call collector().
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The handler is registered before start(), so the launch record that start() produces lands
     * at index 0. Events a test sends itself therefore begin at index 1.
     */
    private AppLogInstance started() {
        AppLogInstance appLog = new AppLogInstance();
        appLog.initApp(context, new InitConfig("10001", "demo"));
        appLog.registerHandler(recorded::add);
        appLog.start();
        return appLog;
    }

    private String collector() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = Collector.start(0);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Scans from the newest record back and returns the latest match, since records from earlier
     * tests remain in the array. There is no lower bound, so an event that never arrived ends at
     * index -1, and getJSONObject throws JSONException there instead of returning null.
     */
    private static JSONObject received(String event) throws JSONException {
        for (int i = Collector.records.length() - 1; ; i--) {
            if (event.equals(Collector.records.getJSONObject(i).getString("event"))) {
                return Collector.records.getJSONObject(i);
            }
        }
    }

    /**
     * Index 0 is the launch record added by started().
     */
    private JSONObject params(int index) throws JSONException {
        return recorded.get(index).getJSONObject("params");
    }

    /**
     * A record without an event key contributes an empty string.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject record : recorded) {
            events.add(record.optString("event"));
        }
        return events;
    }

    @Test
    public void initAppStartsOnceWithDefaultStore() {
        InitConfig config = new InitConfig("10001", "demo");
        AppLog.setCallback(heard);
        AppLog.initApp(context, config);
        // The second call, with another app id and channel, must change nothing: the assertions
        // below still expect "10001" and "demo".
        AppLog.initApp(context, new InitConfig("20002", "other"));
        assertEquals("applog_stats", config.getStoreName());
        assertEquals("10001", AppLog.getAppId());
        assertEquals(context.getPackageName(), AppLog.getHeaderInfo().optString("package"));
        assertEquals("demo", AppLog.getChannel());
        // The device id is persisted under "device_id" in preferences named after the default
        // store name.
        assertEquals(AppLog.getUdid(), context.getSharedPreferences("applog_stats", 0).getString("device_id", null));
        // Exactly one result is heard, even though initApp was called twice.
        assertEquals(Arrays.asList("result " + AppLog.getUdid()), new ArrayList<>(heard.log));
        assertTrue(AppLog.isSdkInitialized() && AppLog.isReady() && AppLog.isAutoTrackEnabled());
    }

    @Test
    public void computeIdTakesStoredThenProviderThenRandom() {
        IdProvider provider = new IdProvider() {
            public String getDeviceId() {
                return "dev-1";
            }

            public String getInstallId() {
                return "inst-1";
            }
        };
        AppLogInstance withParams = new AppLogInstance();
        // The map supplies aid, channel and app_key, and the provider supplies both ids, so the
        // joined string reads "dev-1 inst-1 7 key".
        withParams.initWithParams(context, Map.of("aid", "7", "channel", "beta", "app_key", "key"), true, provider);
        assertEquals("dev-1 inst-1 7 key", String.join(" ", withParams.getUdid(), withParams.getInstallKey(), withParams.getAid(), withParams.getAppKey()));
        assertTrue(withParams.isStarted());
        // started() passes no IdProvider, so the dev-1 it is expected to report must be the value
        // the first instance left in preferences.
        AppLogInstance appLog = started();
        assertEquals("dev-1", appLog.getUdid());
        // A new, empty store leaves only the provider or randomness as sources of ids.
        appLog.setPreference(new PreferenceStore(context, "fresh"));
        assertEquals("inst-1", appLog.computeId(context, "install_id", false, provider));
        // With the flag false, the provider's install id is returned but not written to the store.
        assertNull(appLog.getPreference().get("install_id"));
        assertEquals("dev-1", appLog.computeId(context, "device_id", true, provider));
        // The earlier call with the flag true stored dev-1, so the same id comes back here with no
        // provider at all.
        assertEquals("dev-1", appLog.computeId(context, "device_id", false, null));
        // With nothing stored and no provider, each call yields a new value, so two calls never
        // match.
        assertNotEquals(appLog.computeId(context, "other", false, null), appLog.computeId(context, "other", false, null));
        appLog.setUserUniqueId("u1");
        assertEquals("u1", appLog.getHeaderInfo().optString("user_unique_id"));
    }

    @Test
    public void headerGathersSettersCustomValuesAndFilter() throws JSONException {
        AppLogInstance appLog = started();
        appLog.setAppName("Demo");
        appLog.setAccount(new Account("ann", "demo"));
        appLog.setDeviceInfo(new JSONObject().put("oaid", "o-1"));
        appLog.setCustomValue("a", 1);
        appLog.setCustomHeaderProvider(() -> Map.of("b", "2"));
        // The filter returns a map holding only device_id. app_name and account are still expected
        // in the header, so the filter's values override those keys rather than replacing the
        // whole header.
        appLog.setHeaderFilter(idProvider -> new HashMap<>(Map.of("device_id", "filtered")));
        JSONObject header = appLog.getHeaderInfo();
        assertEquals("Demo ann o-1 filtered", String.join(" ", header.getString("app_name"), header.getString("account"), appLog.getOaid(), header.getString("device_id")));
        // Values from setCustomValue and from the provider merge into one "custom" object; the
        // string comparison also fixes their order, a before b.
        assertEquals("{\"a\":1,\"b\":\"2\"}", header.getJSONObject("custom").toString());
    }

    @Test
    public void settingsMergeAndReadByTypeAndDebugLogsRecords() throws JSONException {
        AppLogInstance appLog = started();
        appLog.setJsonConfig(new JSONObject().put("a", 1).put("b", "x"));
        // setConfigInfo adds to the earlier JSON config instead of replacing it, since "a" stays
        // readable afterwards.
        appLog.setConfigInfo(new JSONObject().put("c", true));
        assertEquals(Integer.valueOf(1), appLog.getSetting("a", 0));
        assertEquals(Boolean.TRUE, appLog.getSetting("c", false));
        assertEquals(Integer.valueOf(7), appLog.getSetting("missing", 7));
        assertEquals("x", appLog.getSettingTyped("b", "none", String.class));
        // "a" holds an Integer, so a request typed as String falls back to the default.
        assertEquals("none", appLog.getSettingTyped("a", "none", String.class));
        appLog.setDebugWithTag(true, "demo-log");
        appLog.onEventV3("play", null);
        // With debug on, each record is logged under the given tag, and ShadowLog captures it for
        // inspection.
        assertTrue(ShadowLog.getLogsForTag("demo-log").get(0).msg.contains("\"event\":\"play\""));
    }

    @Test
    public void eventsAreRecordedUnlessDroppedOrTrackingIsOff() throws JSONException {
        AppLogInstance appLog = started();
        // The base timestamp 1000 plus the offset 5 gives the local_time_ms of 1005 that is
        // asserted for play.
        appLog.setTimestamp(1000L);
        appLog.setTimeOffset(5);
        // Returning null drops the event; returning the params keeps it unchanged.
        appLog.setEventHandler((event, params) -> "drop".equals(event) ? null : params);
        appLog.onEventV3("play", new JSONObject().put("level", 3));
        appLog.onEvent("click", null);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        appLog.trackBundleEvent("bundle", bundle);
        appLog.trackEventWithPriority("pay", new JSONObject(), 2);
        appLog.onEventV3("drop", new JSONObject());
        appLog.setTrackingEnabled(false);
        appLog.onEventV3("off", new JSONObject());
        // "drop" is removed by the handler and "off" by disabled tracking, so five records remain,
        // launch first.
        assertEquals(Arrays.asList("launch", "play", "click", "bundle", "pay"), events());
        JSONObject play = recorded.get(1);
        assertEquals("event_v3 1005 3", String.join(" ", play.getString("category"), play.getString("local_time_ms"), play.getJSONObject("params").getString("level")));
        assertEquals(appLog.getSessionId(), play.getString("session_id"));
        // onEvent records use category "event", while onEventV3 records use "event_v3".
        assertEquals("event", recorded.get(2).getString("category"));
        assertEquals("v", params(3).getString("k"));
        assertEquals(2, recorded.get(4).getInt("priority"));
    }

    @Test
    public void flushKeepsRecordsUntilAWhitelistedServerTakesThem() throws Exception {
        AppLogInstance appLog = started();
        appLog.setUserUniqueId("u1");
        appLog.onEventV3("play", new JSONObject().put("level", 3));
        // Port 1 cannot be reached, so this flush fails and the records stay held for the next
        // attempt.
        appLog.setUrls(new String[]{"http://127.0.0.1:1/"});
        appLog.flushNow();
        String url = collector();
        appLog.setUrls(new String[]{url.replace("127.0.0.1", "localhost"), url});
        appLog.setWhitelist(List.of("127.0.0.1"), true);
        appLog.addEventCallback(heard);
        // Count before flushing, because records from other tests are already in the static array.
        int before = Collector.records.length();
        appLog.flushNow();
        appLog.flushNow();
        // The first flush delivers the two held records and the second finds nothing left, so
        // exactly two arrive.
        assertEquals(before + 2, Collector.records.length());
        JSONObject play = received("play");
        // The user unique id set before the event travels with the uploaded record.
        assertEquals("3 u1", play.getJSONObject("params").getString("level") + " " + play.getString("user_unique_id"));
        assertEquals(appLog.getSessionId(), play.getString("session_id"));
        // Collector attaches the upload's header to each record, which is where the device id is
        // read from.
        assertEquals(appLog.getUdid(), play.getJSONObject("header").getString("device_id"));
        // The batch callback carries success, the whitelisted URL, aid, device id, install key,
        // user unique id and channel, in that order.
        assertTrue(heard.log.contains(String.join(" ", "batch true", url, "10001", appLog.getUdid(), appLog.getInstallKey(), "u1", "demo")));
    }

    @Test
    public void resetSessionStartsANewOneWithALaunchUnlessDisabled() throws JSONException {
        AppLogInstance appLog = started();
        String first = appLog.getSessionId();
        appLog.setSessionName("second");
        // resetSession opens a new session and records a launch whose params name is the session
        // name set just before.
        appLog.resetSession();
        appLog.setLaunchEnabled(false);
        // With launch disabled, resetState still moves to a new session id but adds no third
        // launch.
        appLog.resetState();
        assertEquals(Arrays.asList("launch", "launch"), events());
        JSONObject launch = recorded.get(1);
        assertNotEquals(first, launch.getString("session_id"));
        assertEquals("launch second", launch.getString("category") + " " + launch.getJSONObject("params").getString("name"));
        assertNotEquals(launch.getString("session_id"), appLog.getSessionId());
    }

    @Test
    public void profileReachesTheServerOrReportsFailure() throws Exception {
        AppLogInstance appLog = started();
        appLog.setUrls(new String[]{collector()});
        appLog.profileSet(new JSONObject().put("age", 30), heard);
        // Profile callbacks are asynchronous, so the test waits up to 10 seconds for the queued
        // result.
        assertEquals("success", heard.log.poll(10, TimeUnit.SECONDS));
        assertEquals(30, received("__profile_set").getJSONObject("params").getInt("age"));
        appLog.setUrls(new String[]{"http://127.0.0.1:1/"});
        appLog.profileAppend(new JSONObject().put("tag", "a"), heard);
        // An unreachable URL is reported as onFail with code -1.
        assertEquals("fail -1", heard.log.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void listenersHearTheirEventsUntilRemoved() throws Exception {
        AppLogInstance appLog = new AppLogInstance();
        appLog.setCallback(heard);
        appLog.addEventCallback(heard);
        appLog.addEventV3Callback(heard);
        appLog.setActionListener(heard);
        appLog.addJsonListener(heard);
        // Listeners are attached before initApp so the result callback is heard. start() is never
        // called, so no launch record is uploaded and the server reports 2 received (click and j).
        appLog.initApp(context, new InitConfig("10001", "demo"));
        // tag, label and value are heard as "recorded click t l 2 0", with 0 as the extra value.
        appLog.onEvent("click", new JSONObject().put("tag", "t").put("label", "l").put("value", 2));
        appLog.trackJsonEvent("j", new JSONObject());
        // The custom parameter is heard as "custom k=v" and is appended as a query to the upload
        // URL seen in the batch line.
        appLog.setCustomParam("k", "v");
        String url = collector();
        appLog.setUrls(new String[]{url});
        appLog.flushNow();
        appLog.removeEventCallback(heard);
        appLog.removeEventV3Callback(heard);
        // Both event callbacks were removed, so "after" appears nowhere in the expected log.
        appLog.onEventV3("after", new JSONObject());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        appLog.trackActivityStart(activity);
        appLog.trackActivityWithData(activity, new JSONObject().put("k", 1));
        appLog.trackActivity(activity, 5);
        // The three activity calls give start, event with k=1 and end, in that order, through the
        // action listener.
        assertEquals(Arrays.asList("result " + appLog.getUdid(), "app event click", "recorded click t l 2 0", "app event_v3 j", "v3 j", "json true j", "custom k=v",
                "jsonResult true {\"message\":\"success\",\"received\":2}", String.join(" ", "batch true", url + "?k=v", "10001", appLog.getUdid(), appLog.getInstallKey(), "", "demo"),
                "received 2", "start android.app.Activity", "event android.app.Activity 1", "end android.app.Activity"), new ArrayList<>(heard.log));
    }

    @Test
    public void activitiesAreTrackedOnResumeAndPauseAndPagesByProvider() throws JSONException {
        AppLogInstance appLog = started();
        // setup() runs the activity through resume and pause, which produce the page_start and
        // page_end records.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().pause().get();
        appLog.setPageInfoProvider(heard);
        // The provider's path and title name the page, and the supplied data adds k:1 next to
        // them.
        appLog.trackActivityWithData(activity, new JSONObject().put("k", 1));
        appLog.trackDialog(new Dialog(activity), "dialog");
        Object fragment = new Object();
        appLog.setTagForObject(fragment, "tagged");
        appLog.trackObject(fragment);
        // Activity is now ignored, so this start adds no record; the event list ends with the
        // tracked object's page.
        appLog.ignoreClasses(Activity.class);
        appLog.trackActivityStart(activity);
        assertEquals(Arrays.asList("launch", "page_start", "page_end", "page", "page", "page"), events());
        assertEquals("android.app.Activity " + activity.getTitle(), params(1).getString("page") + " " + params(1).getString("title"));
        // The duration is only required to be non-negative, since the resume and pause happen
        // almost at once.
        assertTrue(params(2).getInt("duration") >= 0);
        assertEquals("{\"page\":\"\\/home\",\"title\":\"Home\",\"k\":1}", params(3).toString());
        assertEquals("dialog", params(4).getString("page"));
        // A plain object is tracked by its class name together with its set tag.
        assertEquals("java.lang.Object tagged", params(5).getString("page") + " " + params(5).getString("tag"));
    }

    @Test
    public void viewsAreTrackedUnlessDisabledIgnoredOrExposureIsOff() throws JSONException {
        AppLogInstance appLog = started();
        View view = new View(context);
        appLog.setViewTag(view, "buy");
        appLog.setViewName(view, "Buy");
        appLog.setViewExtra(view, new JSONObject().put("x", 1));
        appLog.setViewProperties(view, new JSONObject().put("p", 2));
        appLog.trackView(view);
        View hidden = new View(context);
        appLog.disableAutoTrack(hidden);
        // A view with auto-tracking disabled produces no record.
        appLog.trackView(hidden);
        appLog.setIgnoredClasses(Button.class);
        appLog.trackView(new Button(context));
        appLog.getConfig().setEnabled(false);
        // Once the config is disabled, even the tagged view is not recorded again.
        appLog.trackView(view);
        assertEquals(Arrays.asList("launch", "view"), events());
        // The param order is fixed as class, tag, name, extras, then properties.
        assertEquals("{\"class\":\"android.view.View\",\"tag\":\"buy\",\"name\":\"Buy\",\"extras\":{\"x\":1},\"properties\":{\"p\":2}}", params(1).toString());
        assertFalse(appLog.isViewTracked(hidden));
    }

    @Test
    public void deepLinksOfTheSchemeAreRecordedAndHandedOn() throws Exception {
        AppLogInstance appLog = started();
        appLog.setAlinkCallback(heard);
        appLog.setDeepLinkScheme("demo");
        // Only links whose scheme matches the set scheme are recorded; this one is ignored.
        appLog.handleDeepLink(Uri.parse("other://open?campaign=summer"));
        appLog.handleDeepLink(Uri.parse("demo://open?campaign=winter&id=7"));
        assertEquals(Arrays.asList("launch", "deep_link"), events());
        assertEquals("winter", params(1).getString("campaign"));
        // The link callback receives the query parameters of the matching link.
        assertEquals(Arrays.asList("link winter 7"), new ArrayList<>(heard.log));
    }
}
