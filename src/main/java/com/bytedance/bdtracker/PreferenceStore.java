/*
 * Keeps string values under keys in a private SharedPreferences file named at construction. get
 * returns null for a key never stored, and put saves through apply, in the background.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of strings over the named SharedPreferences.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
