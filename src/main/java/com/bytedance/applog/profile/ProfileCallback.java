package com.bytedance.applog.profile;

/**
 * Hears how a profile upload ended: the HTTP status on failure, or -1 when no server answered.
 */
public interface ProfileCallback {
    void onSuccess();

    void onFail(int code);
}
