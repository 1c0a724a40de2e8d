/*
 * Receives an error message together with a throwable.
 */
package com.bytedance.applog;

public interface ErrorCallback {
    void onError(String message, Throwable throwable);
}
