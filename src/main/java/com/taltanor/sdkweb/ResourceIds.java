/*
 * Holds a single integer resource id constant for the app name string.
 */
package com.taltanor.sdkweb;

public final class ResourceIds {

    public static final class StringIds {
        public static final int app_name = 0x7f010000;
    }
}
