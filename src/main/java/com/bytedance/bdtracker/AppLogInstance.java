/*
 * Collects app analytics. initApp builds a header of app and device fields, keeps generated ids in
 * a PreferenceStore, and registers activity lifecycle callbacks that track page start and end;
 * start opens a session and records a launch. Most tracking calls go through record, which applies
 * the tracking switch and the event handler, stamps time, session and user id, queues the record
 * on the Tracker and notifies the callbacks. Flushes and profile uploads run on one worker thread,
 * and the Tracker reads the URLs, whitelist, payload, query params and HTTP headers kept here.
 * store and config stay null until initApp, and getUserId, which every record calls, reads store.
 */
package com.bytedance.bdtracker;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bytedance.applog.ActionListener;
import com.bytedance.applog.AppLogInterface;
import com.bytedance.applog.CustomHeaderProvider;
import com.bytedance.applog.EventCallback;
import com.bytedance.applog.EventV3Callback;
import com.bytedance.applog.IdProvider;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.JsonCallback;
import com.bytedance.applog.PageInfoProvider;
import com.bytedance.applog.ParamsProcessor;
import com.bytedance.applog.ResultCallback;
import com.bytedance.applog.alink.AlinkCallback;
import com.bytedance.applog.event.EventHandler;
import com.bytedance.applog.exposure.ViewExposureConfig;
import com.bytedance.applog.network.NetworkClient;
import com.bytedance.applog.profile.ProfileCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implementation of AppLogInterface that AppLog forwards to.
 */
public class AppLogInstance implements AppLogInterface {
    /**
     * Package-private so the Tracker can read it. Copy-on-write lets callbacks be added or removed
     * while an upload on the worker thread iterates over them.
     */
    final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    final NetworkClient networkClient = new NetworkClient();
    /**
     * Appended by the Tracker as query parameters to each upload URL.
     */
    final Map<String, String> customParams = new HashMap<>();
    /**
     * HTTP headers sent with each upload post; setExtraHeaders replaces the whole map.
     */
    Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Upload endpoints, tried in order. While empty, an upload posts nothing and reports -1.
     */
    String[] urls = new String[0];
    /**
     * Hosts allowed for uploads; null turns the host filter off.
     */
    List<String> whitelist;
    /**
     * Sent under "payload" in every upload body; null leaves that key out.
     */
    JSONObject payload;
    JsonCallback jsonCallback;
    String logTag = "AppLog";
    private final Tracker tracker = new Tracker(this);
    /**
     * One thread, so flushes and profile uploads run one at a time in submission order, off the
     * caller's thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The base upload header. initApp and the header setters fill it, and getHeaderInfo copies it
     * for each upload.
     */
    private final JSONObject header = new JSONObject();
    /**
     * Nested under "custom" in the header info, before the custom header provider's values.
     */
    private final JSONObject custom = new JSONObject();
    private final List<EventV3Callback> eventV3Callbacks = new CopyOnWriteArrayList<>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private final Set<Class<?>> ignoredClasses = new HashSet<>();
    /**
     * Weak keys, so a tag does not keep its object alive.
     */
    private final Map<Object, String> objectTags = new WeakHashMap<>();
    /**
     * Per-view tag, name, extras, properties and disabled flag; weak keys let entries go with
     * their views.
     */
    private final Map<View, JSONObject> views = new WeakHashMap<>();
    private final ViewExposureConfig exposureConfig = new ViewExposureConfig();
    private Context context;
    private InitConfig config;
    private PreferenceStore store;
    /**
     * Replaced by setJsonConfig, merged into by setConfigInfo, and read by the getSetting methods.
     */
    private JSONObject settings = new JSONObject();
    private IdProvider idProvider;
    private ParamsProcessor headerFilter;
    private CustomHeaderProvider headerProvider;
    private PageInfoProvider pageInfoProvider;
    private ResultCallback resultCallback;
    private EventHandler eventHandler;
    private AlinkCallback alinkCallback;
    /**
     * When non-null, it fixes the clock used by now(); timeOffset is added in both cases.
     */
    private Long timestamp;
    private long timeOffset;
    private boolean trackingEnabled = true;
    private boolean launchEnabled = true;
    private boolean debugMode;
    private boolean logEnabled;
    private boolean started;
    private boolean autoTrack;
    private int mode;
    /**
     * Null until start or resetSession runs, so records made earlier carry no session_id key.
     */
    private String sessionId;
    private long sessionStart;
    private String sessionName;
    private String sessionTag;
    private String deepLinkScheme;

    /**
     * Auto-track: each resume tracks the activity's start, each pause the time it was shown.
     */
    private final Application.ActivityLifecycleCallbacks autoTracker = new Application.ActivityLifecycleCallbacks() {
        // One field is shared by all activities, so a pause measures from the latest resume of any
        // activity: resumed at 1000 and paused at 4500 gives a duration of 3500.
        private long resumedAt;

        public void onActivityResumed(Activity activity) {
            resumedAt = System.currentTimeMillis();
            trackActivityStart(activity);
        }

        public void onActivityPaused(Activity activity) {
            // The elapsed milliseconds are narrowed to int, which holds up to Integer.MAX_VALUE
            // ms, about 24.8 days.
            trackActivity(activity, (int) (System.currentTimeMillis() - resumedAt));
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Turns the checked JSONException, such as for a NaN or infinite number, into an unchecked
     * IllegalArgumentException, so callers need no try block.
     */
    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new JSONObject from keys and values given in turn; null values are left out.
     */
    static JSONObject json(Object... keysAndValues) {
        // Keys and values alternate, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException at keysAndValues[i + 1]. For example, json("a", 1, "b",
        // null) gives {"a":1}.
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    static JSONObject merge(JSONObject to, JSONObject from) {
        // Keys of from overwrite same-named keys of to, and the merged object is returned for
        // chaining.
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(to, key, from.opt(key));
        }
        return to;
    }

    void log(String message) {
        if (logEnabled) {
            Log.d(logTag, message);
        }
    }

    private long now() {
        // For example, a timestamp of 1000 with an offset of 250 gives 1250 on every call, until
        // the timestamp is set back to null.
        return (timestamp != null ? timestamp : System.currentTimeMillis()) + timeOffset;
    }

    private JSONObject newRecord(String category, String event, JSONObject params) {
        // A null session or user id leaves its key out of the record.
        return json("event", event, "params", params, "category", category, "local_time_ms", now(), "session_id", sessionId, "user_unique_id", getUserId());
    }

    /**
     * Queues a record unless tracking is off or the event handler drops it; returns it, or null.
     */
    private JSONObject record(String category, String event, JSONObject params, Integer priority) {
        // The tracking switch is checked first; the handler's result then replaces params for the
        // record and the callbacks, and a null result drops the event before anything is queued or
        // notified.
        if (!trackingEnabled || eventHandler != null && (params = eventHandler.handle(event, params)) == null) {
            return null;
        }
        // A null priority adds no key; only trackBundleEventWithDelay and trackEventWithPriority
        // pass one.
        JSONObject record = put(newRecord(category, event, params), "priority", priority);
        tracker.add(record);
        log("record " + record);
        for (EventCallback callback : eventCallbacks) {
            // String.valueOf turns null params into the text "null".
            callback.onAppLogEvent(category, event, String.valueOf(params));
        }
        if ("event_v3".equals(category)) {
            for (EventV3Callback callback : eventV3Callbacks) {
                callback.onEventV3(event, params);
            }
        }
        // In debug mode each record also queues a background flush.
        if (debugMode) {
            flush();
        }
        return record;
    }

    private void profile(String event, JSONObject profile, ProfileCallback onResult) {
        JSONObject record = newRecord("profile", event, profile);
        // Profile records skip the queue, the tracking switch and the event handler. They are
        // uploaded at once on the worker thread, where the callback also runs.
        worker.execute(() -> {
            int status = tracker.upload(Collections.singletonList(record));
            // The status is -1 when no URL took the post, so onFail(-1) follows.
            if (onResult != null && status / 100 == 2) {
                onResult.onSuccess();
            } else if (onResult != null) {
                onResult.onFail(status);
            }
        });
    }

    private static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        // A null bundle gives an empty object.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                put(json, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    private JSONObject viewData(View view) {
        // computeIfAbsent adds an entry on first use, so even reads such as isViewTracked create
        // one.
        return views.computeIfAbsent(view, v -> new JSONObject());
    }

    private JSONObject pageParams(Activity activity) {
        PageInfoProvider info = pageInfoProvider;
        // The provider's extras are copied first, so page and title overwrite same-named extras.
        // With a provider set, the activity's class name and title are not used.
        JSONObject params = info == null ? new JSONObject() : merge(new JSONObject(), info.getExtras());
        put(params, "page", info == null ? activity.getClass().getName() : info.path());
        return put(params, "title", info == null ? String.valueOf(activity.getTitle()) : info.title());
    }

    /**
     * Records a page event unless the page's class is ignored; returns whether it did.
     */
    private boolean trackPage(Object page, String event, JSONObject params) {
        // The check matches the exact class, so subclasses of an ignored class are still tracked.
        if (isIgnoredClass(page.getClass())) {
            return false;
        }
        // Returns true even when record drops the event because tracking is off or the handler
        // returned null, so the caller's listeners still fire.
        onEventV3(event, params);
        return true;
    }

    public void initApp(Context context, InitConfig config) {
        // Only the application context is kept; the context passed in is still used for the
        // package name and package info.
        this.context = context.getApplicationContext();
        this.config = config;
        // The store is created before computeId, which reads it.
        store = new PreferenceStore(this.context, config.getStoreName());
        put(header, "aid", config.getAid());
        put(header, "channel", config.getChannel());
        put(header, "package", context.getPackageName());
        try {
            // Without package info, app_version is left out of the header.
            put(header, "app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, "no package info", e);
        }
        put(header, "os", "Android");
        put(header, "os_version", Build.VERSION.RELEASE);
        put(header, "device_model", Build.MODEL);
        put(header, "sdk_version", getSdkVersion());
        // The ids are read from the store and generated only when absent, then written back, so
        // they stay the same across restarts. idProvider is only set here when initWithParams runs
        // first.
        put(header, "device_id", computeId(context, "device_id", true, idProvider));
        put(header, "install_id", computeId(context, "install_id", true, idProvider));
        // Auto-tracking is hooked up only when the application context is an Application.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(autoTracker);
            autoTrack = true;
        }
        // A result callback set before initApp receives the device id.
        if (resultCallback != null) {
            resultCallback.onResult(new ResultCallback.Result(getUdid()));
        }
    }

    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        initApp(context, config);
        trackActivityStart(activity);
    }

    public void initWithParams(Context context, Map<String, String> map, boolean flag, IdProvider idProvider) {
        this.idProvider = idProvider;
        // The map is merged before initApp, so the fields initApp sets, such as aid and channel,
        // overwrite same-named map entries.
        merge(header, new JSONObject(map));
        initApp(context, new InitConfig(map.get("aid"), map.get("channel")));
        if (flag) {
            start();
        }
    }

    public void start() {
        started = true;
        // Each start opens a fresh session and, unless disabled, records a launch.
        resetSession();
    }

    public void startSdk() {
        start();
    }

    public boolean isSdkInitialized() {
        return config != null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReady() {
        return header.has("device_id") && header.has("install_id");
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public void bindContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getSdkVersion() {
        return "1.0.0";
    }

    public void onEventV3(String event, JSONObject params) {
        record("event_v3", event, params, null);
    }

    /**
     * Records under category "event". onEventRecorded is then called even when record dropped the
     * event, and missing keys read as "" or 0.
     */
    public void onEvent(String event, JSONObject properties) {
        JSONObject params = properties == null ? new JSONObject() : properties;
        record("event", event, params, null);
        for (EventV3Callback callback : eventV3Callbacks) {
            callback.onEventRecorded(event, params.optString("tag"), params.optString("label"), params.optLong("value"), params.optLong("ext_value"), params.toString());
        }
    }

    public void trackJsonEvent(String event, JSONObject data) {
        // onJsonEvent fires only when the event was kept, and it receives the full record with its
        // time, session and user fields.
        JSONObject record = record("event_v3", event, data, null);
        if (record != null) {
            for (EventCallback callback : eventCallbacks) {
                callback.onJsonEvent(true, record);
            }
        }
    }

    public void trackBundleEvent(String event, Bundle bundle) {
        onEventV3(event, toJson(bundle));
    }

    public void trackBundleEventWithDelay(String event, Bundle data, int bitFlag) {
        // bitFlag becomes the record's priority.
        record("event_v3", event, toJson(data), bitFlag);
    }

    public void trackEventWithPriority(String event, JSONObject data, int bitFlag) {
        record("event_v3", event, data, bitFlag);
    }

    public void trackAppEvent(String event) {
        onEventV3(event, new JSONObject());
    }

    public void trackLocation(float latitude, float longitude, String type) {
        // A NaN coordinate makes put throw IllegalArgumentException.
        onEventV3("location", json("latitude", latitude, "longitude", longitude, "type", type));
    }

    public void setTrackingEnabled(boolean enabled) {
        // Stops record, but not profile uploads or flushes of records already queued.
        trackingEnabled = enabled;
    }

    public boolean isSdkEnabled() {
        return trackingEnabled;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void registerHandler(RecordHandler handler) {
        tracker.handlers.add(handler);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public void flushNow() {
        // Uploads on the calling thread, unlike flush, which hands the same work to the worker.
        tracker.flush();
    }

    public void flush() {
        worker.execute(this::flushNow);
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setExtraHeaders(Map<String, String> headerMap) {
        extraHeaders = headerMap;
    }

    public void setCustomParam(String key, String value) {
        customParams.put(key, value);
        for (EventCallback callback : eventCallbacks) {
            callback.onCustomEvent(key, value);
        }
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void setWhitelist(List<String> hosts, boolean eventEnabled) {
        // With eventEnabled false, the filter is removed and uploads go to all URLs.
        whitelist = eventEnabled ? hosts : null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public boolean isEncrypted() {
        return urls.length > 0 && urls[0].startsWith("https:");
    }

    public JSONObject getHeaderInfo() {
        // Copies are made so the per-upload additions below never change header or custom.
        JSONObject info = merge(new JSONObject(), header);
        JSONObject customInfo = merge(new JSONObject(), custom);
        if (headerProvider != null) {
            // Provider headers overwrite same-named custom values.
            merge(customInfo, new JSONObject(headerProvider.getHeaders()));
        }
        // user_unique_id is written after the header copy, and the filter's output then overwrites
        // any key, ids included.
        put(put(info, "custom", customInfo), "user_unique_id", getUserId());
        return headerFilter == null ? info : merge(info, new JSONObject(headerFilter.processParams(idProvider)));
    }

    public void setAppName(String appName) {
        put(header, "app_name", appName);
    }

    public void setChannel(String channel) {
        put(header, "channel", channel);
    }

    public String getChannel() {
        return header.optString("channel");
    }

    public void setRegion(String region) {
        put(header, "region", region);
    }

    public void setLocale(String locale) {
        put(header, "locale", locale);
    }

    public void setUserAgent(String userAgent) {
        put(header, "user_agent", userAgent);
    }

    public String getUserAgent() {
        return header.optString("user_agent");
    }

    public void setReferrer(String referrer) {
        put(header, "referrer", referrer);
    }

    public void setPrivacyPolicy(String policy) {
        put(header, "privacy_policy", policy);
    }

    public void setAccount(Account account) {
        put(header, "account", account.name);
    }

    public void setDeviceInfo(JSONObject params) {
        // Same merge as setHeaderValues: later keys overwrite the header's.
        merge(header, params);
    }

    public void setHeaderValues(JSONObject headerValues) {
        merge(header, headerValues);
    }

    public void setCustomHeaders(HashMap<String, Object> customHeaders) {
        merge(custom, new JSONObject(customHeaders));
    }

    public void setCustomValue(String key, Object value) {
        put(custom, key, value);
    }

    public void setCustomHeaderProvider(CustomHeaderProvider customHeaderProvider) {
        headerProvider = customHeaderProvider;
    }

    public CustomHeaderProvider getHeaderProvider() {
        return headerProvider;
    }

    public void setHeaderFilter(ParamsProcessor processor) {
        headerFilter = processor;
    }

    public String getAppVersion() {
        return header.optString("app_version");
    }

    public String computeId(Context context, String name, boolean flag, IdProvider idProvider) {
        // With flag false, a generated id is not stored, so each call without a stored id and
        // without an idProvider returns a new UUID.
        String id = store.get(name);
        if (id == null) {
            // With a provider, the name "install_id" asks for the install id and any other name
            // asks for the device id.
            id = idProvider == null ? UUID.randomUUID().toString() : "install_id".equals(name) ? idProvider.getInstallId() : idProvider.getDeviceId();
        }
        if (flag) {
            store.put(name, id);
        }
        return id;
    }

    public String getUdid() {
        return header.optString("device_id");
    }

    public String getDeviceIdentifier() {
        return getUdid();
    }

    public String getInstallKey() {
        return header.optString("install_id");
    }

    public void setUserUniqueId(String uniqueId) {
        // A null value removes the key from SharedPreferences, which resetState relies on to
        // forget the user.
        store.put("user_unique_id", uniqueId);
    }

    public String getUserId() {
        return store.get("user_unique_id");
    }

    public String getAid() {
        // config is null until initApp.
        return config.getAid();
    }

    public String getAppId() {
        return config.getAid();
    }

    public String getAppKey() {
        return header.optString("app_key");
    }

    public String getOaid() {
        return header.optString("oaid");
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionKey() {
        return sessionId;
    }

    public JSONObject getSessionInfo() {
        // start_time is 0 before the first session; a null name or tag leaves its key out.
        return json("session_id", sessionId, "start_time", sessionStart, "name", sessionName, "tag", sessionTag);
    }

    public void resetSession() {
        sessionId = UUID.randomUUID().toString();
        // now() is used, so the start time follows a fixed timestamp and the offset.
        sessionStart = now();
        if (launchEnabled) {
            // The launch goes through record, so the tracking switch and the event handler apply
            // to it.
            record("launch", "launch", getSessionInfo(), null);
        }
    }

    public void setLaunchEnabled(boolean launchEnabled) {
        this.launchEnabled = launchEnabled;
    }

    public void resetState() {
        // The queue is cleared first, then the user id removed, so the new session's launch record
        // is the only queued record and has no user id.
        tracker.clear();
        setUserUniqueId(null);
        resetSession();
    }

    public void profileSet(JSONObject profile, ProfileCallback onResult) {
        profile("__profile_set", profile, onResult);
    }

    public void profileAppend(JSONObject profile, ProfileCallback onResult) {
        profile("__profile_append", profile, onResult);
    }

    public void setUserProperty(String key, String value) {
        profileSet(json(key, value), null);
    }

    public void setProfileData(JSONObject profileData) {
        profileSet(profileData, null);
    }

    public void addEventCallback(EventCallback eventCallback) {
        eventCallbacks.add(eventCallback);
    }

    public void removeEventCallback(EventCallback eventCallback) {
        eventCallbacks.remove(eventCallback);
    }

    public void addEventV3Callback(EventV3Callback eventV3Callback) {
        eventV3Callbacks.add(eventV3Callback);
    }

    public void removeEventV3Callback(EventV3Callback eventV3Callback) {
        eventV3Callbacks.remove(eventV3Callback);
    }

    public void addActionListener(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void setActionListener(ActionListener actionListener) {
        // Replaces all listeners with this one.
        actionListeners.clear();
        actionListeners.add(actionListener);
    }

    public void addJsonListener(JsonCallback jsonListener) {
        // One slot: a later listener replaces the earlier one.
        jsonCallback = jsonListener;
    }

    public JsonCallback getJsonCallback() {
        return jsonCallback;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setAlinkCallback(AlinkCallback callback) {
        alinkCallback = callback;
    }

    public AlinkCallback getAlinkCallback() {
        return alinkCallback;
    }

    public void setCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setResultListener(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setPageInfoProvider(PageInfoProvider pageInfoProvider) {
        this.pageInfoProvider = pageInfoProvider;
    }

    public void trackActivityStart(Activity activity) {
        JSONObject params = pageParams(activity);
        if (trackPage(activity, "page_start", params)) {
            for (ActionListener listener : actionListeners) {
                // now() is read again here, so the time may differ slightly from the record's
                // local_time_ms.
                listener.onActionStart(now(), params.optString("page"), params);
            }
        }
    }

    public void trackActivityWithData(Activity activity, JSONObject data) {
        JSONObject params = merge(pageParams(activity), data);
        if (trackPage(activity, "page", params)) {
            for (ActionListener listener : actionListeners) {
                listener.onActionEvent(now(), params.optString("page"), params);
            }
        }
    }

    public void trackActivity(Activity activity, int duration) {
        // duration comes from the auto-tracker's resume-to-pause time in milliseconds.
        JSONObject params = put(pageParams(activity), "duration", duration);
        if (trackPage(activity, "page_end", params)) {
            for (ActionListener listener : actionListeners) {
                listener.onActionEnd(now(), params.optString("page"));
            }
        }
    }

    public void trackDialog(Dialog dialog, String page) {
        // A dialog event carries only the given page name, with no title.
        trackPage(dialog, "page", json("page", page));
    }

    public void setTagForObject(Object obj, String tag) {
        objectTags.put(obj, tag);
    }

    public void trackObject(Object obj) {
        trackObjectWithData(obj, new JSONObject());
    }

    public void trackObjectWithData(Object obj, JSONObject properties) {
        // A null tag leaves the key out, and properties overwrite page or tag.
        trackPage(obj, "page", merge(json("page", obj.getClass().getName(), "tag", objectTags.get(obj)), properties));
    }

    public void trackView(View view) {
        // Both the global exposure switch and the view's own disabled flag must allow tracking.
        if (exposureConfig.isEnabled() && isViewTracked(view)) {
            // The view's stored tag, name, extras and properties are merged after the class name.
            trackPage(view, "view", merge(json("class", view.getClass().getName()), viewData(view)));
        }
    }

    public void setViewTag(View view, String tag) {
        put(viewData(view), "tag", tag);
    }

    public void setViewName(View view, String title) {
        put(viewData(view), "name", title);
    }

    public void setViewExtra(View view, JSONObject extras) {
        put(viewData(view), "extras", extras);
    }

    public void setViewProperties(View view, JSONObject properties) {
        put(viewData(view), "properties", properties);
    }

    public JSONObject getViewProperties(View view) {
        return viewData(view).optJSONObject("properties");
    }

    public void disableAutoTrack(View view) {
        // No method here clears this flag once it is set.
        put(viewData(view), "disabled", true);
    }

    public boolean isViewTracked(View view) {
        return !viewData(view).optBoolean("disabled");
    }

    public ViewExposureConfig getConfig() {
        return exposureConfig;
    }

    public void ignoreClasses(Class<?>... classes) {
        Collections.addAll(ignoredClasses, classes);
    }

    public void setIgnoredClasses(Class<?>... classes) {
        // The set is cleared first, so only the given classes remain ignored.
        ignoredClasses.clear();
        ignoreClasses(classes);
    }

    public boolean isIgnoredClass(Class<?> cls) {
        return ignoredClasses.contains(cls);
    }

    public boolean isAutoTrackEnabled() {
        return autoTrack;
    }

    public boolean isAutoTrackDisabled() {
        return !autoTrack;
    }

    public void setDeepLinkScheme(String scheme) {
        deepLinkScheme = scheme;
    }

    public void handleDeepLink(Uri uri) throws JSONException {
        // The scheme must match exactly; a link without a scheme, or any scheme while none is set,
        // is ignored.
        if (deepLinkScheme == null || !deepLinkScheme.equals(uri.getScheme())) {
            return;
        }
        // A query parameter named "uri" overwrites the link; for a repeated name,
        // getQueryParameter gives the first value.
        JSONObject data = new JSONObject().put("uri", uri.toString());
        for (String name : uri.getQueryParameterNames()) {
            data.put(name, uri.getQueryParameter(name));
        }
        // The callback receives the data even if the event handler dropped the event.
        onEventV3("deep_link", data);
        if (alinkCallback != null) {
            alinkCallback.onAlinkData(data);
        }
    }

    public void setJsonConfig(JSONObject config) {
        settings = config;
    }

    public void setConfigInfo(JSONObject configInfo) {
        merge(settings, configInfo);
    }

    @SuppressWarnings("unchecked")
    public <T> T getSetting(String key, T defaultValue) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return settings.has(key) ? (T) settings.opt(key) : defaultValue;
    }

    public <T> T getSettingTyped(String key, T defaultValue, Class<T> cls) {
        Object value = settings.opt(key);
        // No conversion is done: a stored Integer 5 asked for as Long returns the default.
        return cls.isInstance(value) ? cls.cast(value) : defaultValue;
    }

    public InitConfig getInitConfig() {
        return config;
    }

    public void setPreference(PreferenceStore preference) {
        store = preference;
    }

    public PreferenceStore getPreference() {
        return store;
    }

    public boolean getStatsManager() {
        // True once any store exists, from initApp or setPreference.
        return store != null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    public void setDebugWithTag(boolean enable, String tag) {
        logEnabled = enable;
        // The tag also labels the Tracker's warnings and log().
        logTag = tag;
    }

    public boolean isDebugLogEnabled() {
        return logEnabled;
    }
}
