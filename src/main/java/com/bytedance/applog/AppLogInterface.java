/*
 * Contract for the tracking object behind AppLog's static methods: init, event and view tracking,
 * headers, sessions, profiles, settings, and the registration of callbacks and listeners. AppLog
 * holds one implementation, created as AppLogInstance, and forwards most members one-to-one.
 * Members without a static forwarder are reached through AppLog.getInstance(). Many members come
 * in pairs that write and read the same item, such as setPreference and getPreference or
 * setCustomHeaderProvider and getHeaderProvider, and callback lists use add and remove pairs.
 */
package com.bytedance.applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.alink.AlinkCallback;
import com.bytedance.applog.event.EventHandler;
import com.bytedance.applog.exposure.ViewExposureConfig;
import com.bytedance.applog.network.NetworkClient;
import com.bytedance.applog.profile.ProfileCallback;
import com.bytedance.bdtracker.PreferenceStore;
import com.bytedance.bdtracker.RecordHandler;
import com.bytedance.bdtracker.Tracker;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppLogInterface {
    void setUserUniqueId(String uniqueId);

    void profileAppend(JSONObject profile, ProfileCallback onResult);

    void trackActivity(Activity activity, int duration);

    String getUdid();

    /**
     * Read side of setAlinkCallback; AppLog forwards only the setter, so this is reached through
     * getInstance().
     */
    AlinkCallback getAlinkCallback();

    void attachContext(Context context);

    /**
     * One of four state queries, along with isReady, isSdkInitialized and isSdkEnabled; it is the
     * only one of them with no forwarder in AppLog.
     */
    boolean isStarted();

    void profileSet(JSONObject profile, ProfileCallback onResult);

    void addJsonListener(JsonCallback jsonListener);

    void setPreference(PreferenceStore preference);

    @AnyThread
    void setCallback(@Nullable ResultCallback resultCallback);

    void setViewProperties(View view, JSONObject properties);

    void setCustomHeaders(HashMap<String, Object> customHeaders);

    void setAccount(Account account);

    InitConfig getInitConfig();

    void setLogEnabled(boolean enable);

    /**
     * The throws list is part of the contract: an implementation may raise any of these five
     * checked exceptions, and AppLog.handleDeepLink passes them on to its caller.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void disableAutoTrack(View view);

    void onEvent(@NonNull String event, @Nullable JSONObject properties);

    String getAppVersion();

    void setSessionTag(String sessionTag);

    JSONObject getHeaderInfo();

    void trackAppEvent(String event);

    JsonCallback getJsonCallback();

    /**
     * Separate from attachContext and setApplicationContext, which AppLog forwards; bindContext
     * has no forwarder there.
     */
    void bindContext(Context context);

    String getAppKey();

    void setExtraHeaders(Map<String, String> headerMap);

    void setApplicationContext(Context context);

    CustomHeaderProvider getHeaderProvider();

    void setUserProperty(String key, String value);

    void setDeviceInfo(JSONObject params);

    String getDeviceIdentifier();

    void setTagForObject(Object obj, String tag);

    String getUserId();

    /**
     * Takes an array of strings and is reachable only through the interface, not through AppLog.
     */
    void setUrls(String[] urls);

    ViewExposureConfig getConfig();

    boolean isAutoTrackEnabled();

    void setActionListener(ActionListener actionListener);

    void setHeaderValues(JSONObject headerValues);

    String getUserAgent();

    boolean isIgnoredClass(Class<?> cls);

    JSONObject getViewProperties(View view);

    PreferenceStore getPreference();

    void resetSession();

    void setEventHandler(EventHandler eventHandler);

    void setTimeOffset(long timeOffset);

    void addEventV3Callback(EventV3Callback eventV3Callback);

    void setCustomValue(String key, Object value);

    /**
     * Read side of setEventHandler; AppLog forwards only the setter.
     */
    EventHandler getEventHandler();

    void addEventCallback(EventCallback eventCallback);

    void setConfigInfo(JSONObject configInfo);

    boolean isSdkInitialized();

    @Nullable
    <T> T getSetting(String key, T defaultValue);

    void setAppName(String appName);

    void setCustomParam(String key, String value);

    String computeId(Context context, String name, boolean flag, IdProvider idProvider);

    void setUserAgent(String userAgent);

    boolean isReady();

    void setChannel(@NonNull String channel);

    void trackView(View view);

    boolean isEncrypted();

    /**
     * Forms an int pair with setMode; neither has a forwarder in AppLog.
     */
    int getMode();

    void setLaunchEnabled(boolean launchEnabled);

    @Nullable
    JSONObject getSessionInfo();

    void ignoreClasses(Class<?>... classes);

    void setViewTag(View view, String tag);

    void setViewExtra(View view, JSONObject extras);

    <T> T getSettingTyped(String key, T defaultValue, Class<T> cls);

    boolean isViewTracked(View view);

    String getInstallKey();

    void flush();

    void addActionListener(ActionListener actionListener);

    String getSessionKey();

    void trackDialog(Dialog dialog, String page);

    @Deprecated
    String getAid();

    String getAppId();

    Context getContext();

    String getSessionId();

    void setReferrer(String referrer);

    void setJsonConfig(JSONObject config);

    void removeEventV3Callback(EventV3Callback eventV3Callback);

    String getOaid();

    boolean isAutoTrackDisabled();

    void trackObject(Object obj);

    void setSessionName(String sessionName);

    void setRegion(String region);

    void setIgnoredClasses(Class<?>... classes);

    boolean isSdkEnabled();

    void flushNow();

    void trackBundleEvent(@NonNull String event, @Nullable Bundle bundle);

    void trackActivityWithData(Activity activity, JSONObject data);

    void setTrackingEnabled(boolean enabled);

    void setDebugWithTag(boolean enable, String tag);

    void removeEventCallback(EventCallback eventCallback);

    void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity);

    void setProfileData(JSONObject profileData);

    void setDeepLinkScheme(String scheme);

    void setMode(int mode);

    void setResultListener(@Nullable ResultCallback resultCallback);

    boolean isDebugLogEnabled();

    void setViewName(View view, String title);

    void setPayload(JSONObject payload);

    void onEventV3(@NonNull String event, @Nullable JSONObject params);

    void startSdk();

    void setCustomHeaderProvider(CustomHeaderProvider customHeaderProvider);

    NetworkClient getNetworkClient();

    void trackActivityStart(Activity activity);

    void setPageInfoProvider(PageInfoProvider pageInfoProvider);

    boolean getStatsManager();

    void setPrivacyPolicy(String policy);

    /**
     * Same as initWithActivity: the once-only check and the blank config.getStoreName() default live
     * in AppLog, not in this contract.
     */
    void initApp(@NonNull Context context, @NonNull InitConfig config);

    void resetState();

    /**
     * Takes a boxed Long, so null is a legal argument by type; AppLog forwards setTimeOffset,
     * which takes a primitive long, but has no forwarder for this.
     */
    void setTimestamp(Long timestamp);

    void setLocale(String locale);

    void trackBundleEventWithDelay(@NonNull String event, @Nullable Bundle data, int bitFlag);

    void start();

    void trackJsonEvent(String event, JSONObject data);

    /**
     * No AppLog forwarder; read through AppLog.getInstance().
     */
    String getSdkVersion();

    void trackEventWithPriority(@NonNull String event, @Nullable JSONObject data, int bitFlag);

    String getChannel();

    void trackLocation(float latitude, float longitude, String type);

    void trackObjectWithData(Object obj, JSONObject properties);

    Map<String, String> getCustomParams();

    void initWithParams(Context context, Map<String, String> map, boolean flag, IdProvider idProvider);

    void setAlinkCallback(AlinkCallback callback);

    void setHeaderFilter(ParamsProcessor processor);

    /**
     * Its return type and registerHandler's parameter come from the bdtracker package; neither
     * method has a forwarder in AppLog.
     */
    Tracker getTracker();

    void registerHandler(RecordHandler handler);

    void setDebugMode(boolean debugMode);

    void setWhitelist(List<String> hosts, boolean eventEnabled);
}
