package com.bytedance.applog.exposure;

/**
 * The view-exposure config: trackView records only while it is enabled.
 */
public class ViewExposureConfig {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
