/*
 * Initializes the utilcode library with the application context, which the utilcode helpers used
 * elsewhere, such as AppUtils and NetworkUtils, rely on.
 */
package com.taltanor.sdkweb;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.taltanor.sdkjar.util.NotProguard;

@NotProguard
public class SdkWebApi {
    @NotProguard
    public static void init(Context context) {
        Utils.init((Application) context.getApplicationContext());
    }
}
