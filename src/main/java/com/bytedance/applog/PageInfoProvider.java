/*
 * Supplies a page path, title and extra JSON; installed through setPageInfoProvider.
 */
package com.bytedance.applog;

import org.json.JSONObject;

public interface PageInfoProvider {
    String path();

    String title();

    JSONObject getExtras();
}
