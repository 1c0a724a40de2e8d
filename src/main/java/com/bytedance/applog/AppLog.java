/*
 * Static front for one shared AppLogInterface. The class initializer builds a single
 * AppLogInstance. Every static method except initApp, initWithActivity, createDefaultInstance and
 * getInstance is a one-line call to that object, with the same arguments and the same return
 * value. initApp and initWithActivity share the initialized flag under the AppLog class lock, so
 * only the first of them to run reaches the instance, and each fills in a default store name
 * first. No other method checks the flag, so a call made before initialization goes straight to
 * the instance, which decides how to handle it.
 */
package com.bytedance.applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.alink.AlinkCallback;
import com.bytedance.applog.event.EventHandler;
import com.bytedance.applog.exposure.ViewExposureConfig;
import com.bytedance.applog.network.NetworkClient;
import com.bytedance.applog.profile.ProfileCallback;
import com.bytedance.bdtracker.AppLogInstance;
import com.bytedance.bdtracker.LogUtils;
import com.bytedance.bdtracker.PreferenceStore;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLog {
    /**
     * Assigned once during class initialization and final, so every forwarding method below works
     * on this same object and all tracking state sits behind it. It is public, so callers may also
     * use it directly; getInstance returns the same reference.
     */
    public static final AppLogInterface instance = createDefaultInstance();
    /**
     * Read and set in this class only by initApp and initWithActivity, both inside synchronized
     * (AppLog.class); volatile makes the latest write visible to threads that read it without the
     * lock. Being public and non-final, it can also be read or written from outside this class.
     * Nothing here sets it back to false.
     */
    public static volatile boolean initialized = false;

    public static String getUserAgent() {
        return instance.getUserAgent();
    }

    public static void setAccount(Account account) {
        instance.setAccount(account);
    }

    public static String getSessionId() {
        return instance.getSessionId();
    }

    public static void setCustomHeaderProvider(CustomHeaderProvider customHeaderProvider) {
        instance.setCustomHeaderProvider(customHeaderProvider);
    }

    public static String getSessionKey() {
        return instance.getSessionKey();
    }

    public static void setPreference(PreferenceStore preference) {
        instance.setPreference(preference);
    }

    public static void setExtraHeaders(Map<String, String> headerMap) {
        instance.setExtraHeaders(headerMap);
    }

    public static void setCustomParam(String key, String value) {
        instance.setCustomParam(key, value);
    }

    public static String getInstallKey() {
        return instance.getInstallKey();
    }

    public static void setConfigInfo(JSONObject configInfo) {
        instance.setConfigInfo(configInfo);
    }

    public static String getUdid() {
        return instance.getUdid();
    }

    public static void setLaunchEnabled(boolean launchEnabled) {
        instance.setLaunchEnabled(launchEnabled);
    }

    public static String getAppVersion() {
        return instance.getAppVersion();
    }

    public static void setTrackingEnabled(boolean enabled) {
        instance.setTrackingEnabled(enabled);
    }

    public static ViewExposureConfig getConfig() {
        return instance.getConfig();
    }

    public static void setWhitelist(List<String> hosts, boolean eventEnabled) {
        instance.setWhitelist(hosts, eventEnabled);
    }

    public static JSONObject getViewProperties(View view) {
        return instance.getViewProperties(view);
    }

    public static void setEventHandler(EventHandler eventHandler) {
        instance.setEventHandler(eventHandler);
    }

    public static boolean isSdkEnabled() {
        return instance.isSdkEnabled();
    }

    public static void setAppName(String appName) {
        instance.setAppName(appName);
    }

    public static void disableAutoTrack(View view) {
        instance.disableAutoTrack(view);
    }

    public static void setHeaderFilter(ParamsProcessor processor) {
        instance.setHeaderFilter(processor);
    }

    public static void ignoreClasses(Class<?>... classes) {
        instance.ignoreClasses(classes);
    }

    public static void setDebugMode(boolean debugMode) {
        instance.setDebugMode(debugMode);
    }

    public static void setIgnoredClasses(Class<?>... classes) {
        instance.setIgnoredClasses(classes);
    }

    public static void trackLocation(float latitude, float longitude, String type) {
        instance.trackLocation(latitude, longitude, type);
    }

    /**
     * Initializes the shared instance at most once per loaded AppLog class. Any later call,
     * including one to initWithActivity, is turned away by the shared flag. The caller's config
     * object is changed when config.getStoreName() is blank.
     */
    public static void initApp(@NonNull Context context, @NonNull InitConfig config) {
        // Holding the class lock across the check, the flag write and the delegate call means two
        // threads racing into initApp or initWithActivity cannot both get past the check.
        synchronized (AppLog.class) {
            // When LogUtils.warnIf returns true for the current flag, the call ends here.
            // The config is left unchanged and the instance is not called.
            if (LogUtils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`.")) {
                return;
            }
            // Set before the config is touched or the instance is called, so if instance.initApp
            // throws, the flag stays true and every later init call through AppLog is still
            // refused.
            initialized = true;
            // TextUtils.isEmpty is true for null and for a zero-length name, so a config with no
            // store name reaches the instance with "applog_stats"; a name such as " " has length
            // 1, is not empty and is kept as given.
            if (TextUtils.isEmpty(config.getStoreName())) {
                config.setStoreName("applog_stats");
            }
            // Runs while the lock is still held, so a second init call on another thread blocks
            // until this one returns or throws.
            instance.initApp(context, config);
        }
    }

    public static void setLocale(String locale) {
        instance.setLocale(locale);
    }

    /**
     * Same path as initApp, but it also hands the activity to the instance; because the flag is
     * shared, an initApp call made after this one is refused too.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity) {
        synchronized (AppLog.class) {
            // When LogUtils.warnIf returns true for the current flag, the call ends without
            // touching the config or the instance.
            if (LogUtils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`.")) {
                return;
            }
            // Same ordering as in initApp: the flag flips before the delegate runs, so a throw
            // from instance.initWithActivity still leaves initialization marked done.
            initialized = true;
            if (TextUtils.isEmpty(config.getStoreName())) {
                config.setStoreName("applog_stats");
            }
            // The activity is passed on without a check; unlike context and config it carries no
            // @NonNull mark, so null is allowed by the signature.
            instance.initWithActivity(context, config, activity);
        }
    }

    public static void setCustomValue(String key, Object value) {
        instance.setCustomValue(key, value);
    }

    public static void setViewTag(View view, String tag) {
        instance.setViewTag(view, tag);
    }

    /**
     * Takes a HashMap with Object values, while setExtraHeaders takes a Map of strings; each is
     * forwarded to its own interface method.
     */
    public static void setCustomHeaders(HashMap<String, Object> customHeaders) {
        instance.setCustomHeaders(customHeaders);
    }

    public static boolean isViewTracked(View view) {
        return instance.isViewTracked(view);
    }

    @AnyThread
    public static void setCallback(@Nullable ResultCallback resultCallback) {
        instance.setCallback(resultCallback);
    }

    public static boolean isIgnoredClass(Class<?> cls) {
        return instance.isIgnoredClass(cls);
    }

    public static void setLogEnabled(boolean enable) {
        instance.setLogEnabled(enable);
    }

    public static boolean isReady() {
        return instance.isReady();
    }

    public static void setDebugWithTag(boolean enable, String tag) {
        instance.setDebugWithTag(enable, tag);
    }

    public static boolean isDebugLogEnabled() {
        return instance.isDebugLogEnabled();
    }

    public static void setPrivacyPolicy(String policy) {
        instance.setPrivacyPolicy(policy);
    }

    /**
     * Answers from the instance and does not read the initialized field, so the two are kept
     * separately: the field covers only the two init methods of this class.
     */
    public static boolean isSdkInitialized() {
        return instance.isSdkInitialized();
    }

    public static void setHeaderValues(JSONObject headerValues) {
        instance.setHeaderValues(headerValues);
    }

    public static boolean getStatsManager() {
        return instance.getStatsManager();
    }

    public static void setPageInfoProvider(PageInfoProvider pageInfoProvider) {
        instance.setPageInfoProvider(pageInfoProvider);
    }

    public static boolean isAutoTrackDisabled() {
        return instance.isAutoTrackDisabled();
    }

    public static void setUserUniqueId(String uniqueId) {
        instance.setUserUniqueId(uniqueId);
    }

    /**
     * Called from the initializer of instance, so it runs during class loading. Each call builds a
     * new AppLogInstance, but only the first result is stored.
     */
    public static AppLogInterface createDefaultInstance() {
        return new AppLogInstance();
    }

    public static void setTimeOffset(long timeOffset) {
        instance.setTimeOffset(timeOffset);
    }

    public static void resetSession() {
        instance.resetSession();
    }

    public static void setReferrer(String referrer) {
        instance.setReferrer(referrer);
    }

    public static void trackActivity(Activity activity, int duration) {
        instance.trackActivity(activity, duration);
    }

    public static void setUserProperty(String key, String value) {
        instance.setUserProperty(key, value);
    }

    /**
     * Declares the instance's five checked exceptions and handles none of them, so every caller
     * must catch or rethrow them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        instance.handleDeepLink(uri);
    }

    public static void setChannel(@NonNull String channel) {
        instance.setChannel(channel);
    }

    public static void trackDialog(Dialog dialog, String page) {
        instance.trackDialog(dialog, page);
    }

    public static void addEventCallback(EventCallback eventCallback) {
        instance.addEventCallback(eventCallback);
    }

    public static void trackBundleEvent(@NonNull String event, @Nullable Bundle bundle) {
        instance.trackBundleEvent(event, bundle);
    }

    public static void setViewName(View view, String title) {
        instance.setViewName(view, title);
    }

    public static void addEventV3Callback(EventV3Callback eventV3Callback) {
        instance.addEventV3Callback(eventV3Callback);
    }

    /**
     * bitFlag is passed through as a plain int with no check here; trackEventWithPriority does the
     * same for a JSONObject payload instead of a Bundle.
     */
    public static void trackBundleEventWithDelay(@NonNull String event, @Nullable Bundle data, int bitFlag) {
        instance.trackBundleEventWithDelay(event, data, bitFlag);
    }

    public static void setTagForObject(Object obj, String tag) {
        instance.setTagForObject(obj, tag);
    }

    public static String computeId(Context context, String name, boolean flag, IdProvider idProvider) {
        return instance.computeId(context, name, flag, idProvider);
    }

    public static void onEventV3(@NonNull String event, @Nullable JSONObject jsonObject) {
        instance.onEventV3(event, jsonObject);
    }

    public static void setViewProperties(View view, JSONObject properties) {
        instance.setViewProperties(view, properties);
    }

    /**
     * addActionListener and setActionListener forward to two different interface methods; AppLog
     * itself does not link them.
     */
    public static void addActionListener(ActionListener actionListener) {
        instance.addActionListener(actionListener);
    }

    public static void trackEventWithPriority(@NonNull String event, @Nullable JSONObject data, int bitFlag) {
        instance.trackEventWithPriority(event, data, bitFlag);
    }

    public static void start() {
        instance.start();
    }

    /**
     * Only the instance is reset; the initialized field is left as it is, so initApp and
     * initWithActivity stay refused afterwards.
     */
    public static void resetState() {
        instance.resetState();
    }

    public static void onEvent(@NonNull String event, @Nullable JSONObject properties) {
        instance.onEvent(event, properties);
    }

    public static void setSessionName(String sessionName) {
        instance.setSessionName(sessionName);
    }

    public static void flush() {
        instance.flush();
    }

    /**
     * Like attachContext, this forwards without checking initialized, so AppLog lets it run before
     * or after initApp.
     */
    public static void setApplicationContext(Context context) {
        instance.setApplicationContext(context);
    }

    public static void setUserAgent(String userAgent) {
        instance.setUserAgent(userAgent);
    }

    public static Context getContext() {
        return instance.getContext();
    }

    /**
     * T is inferred from defaultValue at the call site; for example getSetting("k", 5) returns an
     * Integer-typed result.
     */
    @Nullable
    public static <T> T getSetting(String key, T defaultValue) {
        return instance.getSetting(key, defaultValue);
    }

    public static void attachContext(Context context) {
        instance.attachContext(context);
    }

    public static void trackJsonEvent(String event, JSONObject data) {
        instance.trackJsonEvent(event, data);
    }

    public static String getOaid() {
        return instance.getOaid();
    }

    public static void trackAppEvent(String event) {
        instance.trackAppEvent(event);
    }

    public static void trackView(View view) {
        instance.trackView(view);
    }

    public static CustomHeaderProvider getHeaderProvider() {
        return instance.getHeaderProvider();
    }

    public static void setProfileData(JSONObject profileData) {
        instance.setProfileData(profileData);
    }

    public static void setViewExtra(View view, JSONObject extras) {
        instance.setViewExtra(view, extras);
    }

    @Deprecated
    public static String getAid() {
        return instance.getAid();
    }

    public static void setJsonConfig(JSONObject jsonObject) {
        instance.setJsonConfig(jsonObject);
    }

    public static void trackActivityStart(Activity activity) {
        instance.trackActivityStart(activity);
    }

    public static JSONObject getHeaderInfo() {
        return instance.getHeaderInfo();
    }

    public static void setPayload(JSONObject jsonObject) {
        instance.setPayload(jsonObject);
    }

    public static void trackActivityWithData(Activity activity, JSONObject data) {
        instance.trackActivityWithData(activity, data);
    }

    public static PreferenceStore getPreference() {
        return instance.getPreference();
    }

    public static void setDeviceInfo(JSONObject params) {
        instance.setDeviceInfo(params);
    }

    public static void trackObject(Object obj) {
        instance.trackObject(obj);
    }

    public static String getAppId() {
        return instance.getAppId();
    }

    public static void setRegion(String region) {
        instance.setRegion(region);
    }

    public static void trackObjectWithData(Object obj, JSONObject properties) {
        instance.trackObjectWithData(obj, properties);
    }

    public static String getAppKey() {
        return instance.getAppKey();
    }

    public static void flushNow() {
        instance.flushNow();
    }

    public static void profileSet(JSONObject profile, ProfileCallback onResult) {
        instance.profileSet(profile, onResult);
    }

    public static String getChannel() {
        return instance.getChannel();
    }

    /**
     * Skips both the initialized flag and the store-name default: it forwards straight to the
     * instance, and AppLog does not stop it from running before or after initApp.
     */
    public static void initWithParams(Context context, Map<String, String> map, boolean flag, IdProvider idProvider) {
        instance.initWithParams(context, map, flag, idProvider);
    }

    public static void profileAppend(JSONObject profile, ProfileCallback onResult) {
        instance.profileAppend(profile, onResult);
    }

    public static boolean isEncrypted() {
        return instance.isEncrypted();
    }

    public static void addJsonListener(JsonCallback jsonListener) {
        instance.addJsonListener(jsonListener);
    }

    /**
     * 获取sessionInfo
     */
    @Nullable
    public static JSONObject getSessionInfo() {
        return instance.getSessionInfo();
    }

    public static void startSdk() {
        instance.startSdk();
    }

    public static JsonCallback getJsonCallback() {
        return instance.getJsonCallback();
    }

    /**
     * Pairs with addEventCallback; removal is handled entirely by the instance, with nothing
     * checked here.
     */
    public static void removeEventCallback(EventCallback eventCallback) {
        instance.removeEventCallback(eventCallback);
    }

    public static <T> T getSettingTyped(String key, T defaultValue, Class<T> cls) {
        return instance.getSettingTyped(key, defaultValue, cls);
    }

    public static void removeEventV3Callback(EventV3Callback eventV3Callback) {
        instance.removeEventV3Callback(eventV3Callback);
    }

    public static String getUserId() {
        return instance.getUserId();
    }

    public static void setSessionTag(String sessionTag) {
        instance.setSessionTag(sessionTag);
    }

    public static InitConfig getInitConfig() {
        return instance.getInitConfig();
    }

    public static void setResultListener(@Nullable ResultCallback resultCallback) {
        instance.setResultListener(resultCallback);
    }

    /**
     * Returns the same object as the instance field. Use it for interface methods that have no
     * static forwarder here, such as getTracker, registerHandler, setMode or getAlinkCallback.
     */
    public static AppLogInterface getInstance() {
        return instance;
    }

    public static void setActionListener(ActionListener actionListener) {
        instance.setActionListener(actionListener);
    }

    public static NetworkClient getNetworkClient() {
        return instance.getNetworkClient();
    }

    public static boolean isAutoTrackEnabled() {
        return instance.isAutoTrackEnabled();
    }

    public static String getDeviceIdentifier() {
        return instance.getDeviceIdentifier();
    }

    public static void setDeepLinkScheme(String scheme) {
        instance.setDeepLinkScheme(scheme);
    }

    public static Map<String, String> getCustomParams() {
        return instance.getCustomParams();
    }

    public static void setAlinkCallback(AlinkCallback callback) {
        instance.setAlinkCallback(callback);
    }
}
