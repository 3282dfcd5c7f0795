/*
 * A static, non-instantiable helper that returns the device identifier from the utilcode
 * DeviceUtils library.
 */
package com.taltanor.sdkjar.util;

import com.blankj.utilcode.util.DeviceUtils;

public final class SqyxPhoneUtil {

    private SqyxPhoneUtil() {
    }

    /**
     * This device's identifier, computed on the device once and kept for later calls.
     */
    public static String getDeviceId() {
        return DeviceUtils.getUniqueDeviceId();
    }
}
