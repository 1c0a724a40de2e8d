/*
 * Contract for reading and replacing a single string value.
 */
package com.bytedance.applog;

public interface ValueStore {
    String getValue();

    void setValue(String value);
}
