package com.bytedance.applog;

import java.util.HashMap;

/**
 * Installed with setHeaderFilter. Turns the given option into a map from string keys to string
 * values.
 */
public interface ParamsProcessor {
    HashMap<String, String> processParams(IdProvider option);
}
