/*
 * Supplies a string header map, installed by setCustomHeaderProvider and returned by
 * getHeaderProvider.
 */
package com.bytedance.applog;

import java.util.Map;

public interface CustomHeaderProvider {
    Map<String, String> getHeaders();
}
