/*
 * Delivers a Result holding one nullable string; installed via setCallback or setResultListener,
 * and onResult is marked callable from any thread.
 */
package com.bytedance.applog;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {
    final class Result {

        @Nullable
        public final String value;

        public Result(@Nullable final String value) {
            this.value = value;
        }
    }

    @AnyThread
    void onResult(@NonNull Result result);
}
