/*
 * Test host that builds a WebView, creates a JSCommonApi bridge over itself and exposes it to
 * JavaScript under the name "sdk". Both the title bar and the account handler are dynamic proxies
 * that append to one shared calls list, so a test can read back every call the bridge made, in
 * order. markUiClose writes to the same list.
 */
package com.taltanor.sdkweb.js;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.taltanor.sdkweb.SdkWebApi;
import com.taltanor.sdkweb.view.ITitleView;
import com.taltanor.sdkweb.view.IUserHandler;
import com.taltanor.sdkweb.view.IWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A host app as the README shows it; its title bar and account side record each call that reaches them.
 */
public class HostActivity extends Activity implements IWebView {
    /**
     * Shared by every proxy and by markUiClose, and never cleared. A test sees everything recorded
     * since this activity was created.
     */
    final List<String> calls = new ArrayList<>();
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkWebApi.init(this);
        webView = new WebView(this);
        setContentView(webView);
        JSCommonApi bridge = new JSCommonApi(this, this);
        bridge.setIUserHandler(recorder(IUserHandler.class));
        // Tests fetch the bridge back from the WebView's shadow under this same name, so the two
        // strings must match.
        webView.addJavascriptInterface(bridge, "sdk");
    }

    @Override
    public void markUiClose() {
        calls.add("markUiClose");
    }

    @Override
    public ITitleView getTitleView() {
        // Builds a new proxy on every call, but each one writes to the same calls list.
        return recorder(ITitleView.class);
    }

    /** Records a call as "name:arg,arg" and answers with the method's name, or false. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : ":" + TextUtils.join(",", args)));
            Class<?> returns = method.getReturnType();
            // Void methods get null. The name answer lets tests check that a getter reached the
            // handler, for example getToken returns "getToken".
            return returns == String.class ? method.getName() : returns == boolean.class ? (Object) false : null;
        }));
    }
}
