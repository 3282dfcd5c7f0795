package com.taltanor.sdkweb;

import android.content.Context;

import com.taltanor.sdkjar.util.NotProguard;

@NotProguard
public class SdkWebApi {
    @NotProguard
    public static void init(Context context) {
    }
}
