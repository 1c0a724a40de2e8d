/*
 * Supplies a device id and an install id to computeId, initWithParams and ParamsProcessor.
 */
package com.bytedance.applog;

public interface IdProvider {
    String getDeviceId();

    String getInstallId();
}
