package com.bytedance.applog;

import java.util.HashMap;

/**
 * Installed with setHeaderFilter. Turns the given id provider into a map from string keys to
 * string values.
 */
public interface ParamsProcessor {
    HashMap<String, String> processParams(IdProvider idProvider);
}
