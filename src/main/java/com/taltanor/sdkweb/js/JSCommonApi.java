/*
 * Bridges JavaScript running in a WebView to the host Activity. Each @JavascriptInterface method
 * takes a small JSON argument or none, then does one of four things: reads device or app data,
 * drives the title bar, status bar and orientation, launches a system intent, or forwards an
 * account action to an optional IUserHandler. WebView calls these methods on a background thread.
 * Methods that touch views, start activities or trigger handler actions therefore post a Runnable
 * to mainHandler, while getters answer synchronously on the calling thread. Without a handler set
 * through setIUserHandler, account calls do nothing or return an empty string. Values saved by
 * pages live in a private shared-preferences file and persist across pages and launches.
 */
package com.taltanor.sdkweb.js;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.taltanor.sdkjar.util.NotProguard;
import com.taltanor.sdkjar.util.SqyxPhoneUtil;
import com.taltanor.sdkweb.view.ITitleView;
import com.taltanor.sdkweb.view.IUserHandler;
import com.taltanor.sdkweb.view.IWebView;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCommonApi {
    /**
     * Returned by getJsSdkVersion; it is separate from the SDK version that getSdkVersion takes
     * from the handler.
     */
    public static final String JS_API_VERSION = "1.0";
    /**
     * Private preferences file shared by saveContent, getContent and cleanContent, so clearing it
     * erases every key any page stored.
     */
    public static final String SHARED_PREFS_NAME = "jsdata";

    /**
     * Handler bound to the main looper; posted runnables run in the order they were posted, so UI
     * actions from one page keep their call order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    /**
     * May be null; title, status bar, orientation and screenshot calls return early without it,
     * and the close calls skip markUiClose.
     */
    private final IWebView webView;
    /**
     * Optional and replaceable at any time; each account method reads this field when called and
     * falls back to doing nothing or returning an empty string while it is null.
     */
    private IUserHandler userHandler;

    @NotProguard
    public JSCommonApi(Activity activity, IWebView webView) {
        // The activity supplies the context for system services, preferences, intents and
        // finishing for the whole life of the bridge.
        this.activity = activity;
        this.webView = webView;
    }

    @NotProguard
    public void setIUserHandler(IUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    @JavascriptInterface
    public String getJsSdkVersion() {
        return JS_API_VERSION;
    }

    @JavascriptInterface
    public void setIdentify(final String identify) {
        LogUtils.d("sqyx_sdk", "setIdentify:" + identify);
        if (userHandler == null) {
            return;
        }
        // The null check happens on the bridge thread, while authIdentify itself runs later on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.authIdentify(identify);
            }
        });
    }

    @JavascriptInterface
    public String isSupportMethod(String data) {
        LogUtils.d("sqyx_sdk", "isSupportMethod:" + data);
        try {
            JSONObject jobj = new JSONObject(data);
            String method = jobj.optString("methodName");
            for (Method m : getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                    return "1";
                }
            }
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @JavascriptInterface
    public String getScreenOrientation() {
        LogUtils.d("sqyx_sdk", "getScreenOrientation");
        // Returns "1" only for portrait; landscape and an undefined orientation both give "0".
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "1";
        } else {
            return "0";
        }
    }

    @JavascriptInterface
    public String getEnvironment() {
        LogUtils.d("sqyx_sdk", "getEnvironment = andsdk");
        return "andsdk";
    }

    public void onHostPause() {

    }

    public void onHostResume() {

    }

    @JavascriptInterface
    public void notifyOpenChat() {
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.notifyOpenChat();
            }
        });
    }

    @JavascriptInterface
    public void closeWeb() {
        LogUtils.d("sqyx_sdk", "closeWeb");
        // The close mark is set synchronously on the bridge thread, before the posted finish runs
        // on the main thread.
        if (webView != null) {
            webView.markUiClose();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public String getDeviceId() {
        String deviceId = SqyxPhoneUtil.getDeviceId();
        LogUtils.d("sqyx_sdk", "getDeviceId:" + deviceId);
        return deviceId;
    }

    @JavascriptInterface
    public String getMac() {
        String mac = DeviceUtils.getMacAddress();
        LogUtils.d("sqyx_sdk", "getMac:" + mac);
        return mac;
    }

    @JavascriptInterface
    public void sendSMS(final String json) {
        LogUtils.d("sqyx_sdk", "sendSMS:" + json);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Missing mobile or content keys become empty strings through optString, which
                    // gives an "smsto:" URI with no number. The resolveActivity check below skips
                    // the launch when no app handles SENDTO, avoiding ActivityNotFoundException.
                    // JSON errors are caught inside the runnable and only printed.
                    JSONObject jobj = new JSONObject(json);
                    String mobile = jobj.optString("mobile");
                    String text = jobj.optString("content");
                    Uri uri = Uri.parse("smsto:" + mobile);
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", text);
                    //验证一下是否存在Activity
                    if (it.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(it);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void openPhone(final String json) {
        LogUtils.d("sqyx_sdk", "openPhone:" + json);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    String mobile = jobj.optString("mobile");
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; the same resolve check as sendSMS guards the launch.
                    Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                    if (it.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(it);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void switchFloat(final int type) {
        LogUtils.d("sqyx_sdk", "switchFloat:" + type);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike most handler calls, this null check runs inside the posted runnable, so
                // it sees whichever handler is set when the main thread reaches it.
                if (userHandler == null) {
                    return;
                }
                userHandler.switchFloat(type);
            }
        });
    }

    @JavascriptInterface
    public String getRsaKey() {
        LogUtils.d("sqyx_sdk", "getRsaKey:");
        if (userHandler == null) {
            return "";
        }
        // Answered synchronously, so the handler's getRsaKey runs on the bridge thread rather than
        // the main thread.
        return userHandler.getRsaKey();
    }

    @JavascriptInterface
    public void outWeb(final String json) {
        LogUtils.d("sqyx_sdk", "outWeb:" + json);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    String url = jobj.optString("url");
                    // Any URI scheme is handed to ACTION_VIEW; when nothing resolves it, the call
                    // only logs and the page gets no result.
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    //验证一下是否存在Activity
                    if (it.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(it);
                    } else {
                        Log.e("", "not exists");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setTitleVisibility(final String json) {
        LogUtils.d("sqyx_sdk", "setTitleVisibility:" + json);
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    // optInt returns 0 for a missing or non-numeric type, so only {"type":1} shows
                    // the title. Both {"type":0} and {} hide it with GONE, which also removes its
                    // layout space.
                    int type = jobj.optInt("type");
                    ITitleView title = webView.getTitleView();
                    if (title != null) {
                        title.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setStatusVisibility(final String json) {
        LogUtils.d("sqyx_sdk", "setStatusVisibility:" + json);
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    int type = jobj.optInt("type");
                    // Same rule as the title: type 1 shows the status bar and any other value
                    // hides it.
                    BarUtils.setStatusBarVisibility(activity, type == 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void saveToAlbum() {
        LogUtils.d("sqyx_sdk", "saveToAlbum:");
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Captures the activity's screen and inserts it into the shared image store. The
                // title is screenshot_ followed by the current milliseconds, so repeated saves get
                // distinct titles.
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        ScreenUtils.screenShot(activity), "screenshot_" + System.currentTimeMillis(), null);
            }
        });
    }

    @JavascriptInterface
    public void setTitle(final String json) {
        LogUtils.d("sqyx_sdk", "setTitle:" + json);
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    // A missing title key yields an empty string, which is passed on to the title
                    // view unchanged.
                    String title = jobj.optString("title");
                    ITitleView titleView = webView.getTitleView();
                    if (titleView != null) {
                        titleView.setTitle(title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setTitleColor(final String json) {
        LogUtils.d("sqyx_sdk", "setTitleColor:" + json);
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    // The color stays a raw string; parsing its format is left to the ITitleView
                    // implementation.
                    String color = jobj.optString("color");
                    ITitleView titleView = webView.getTitleView();
                    if (titleView != null) {
                        titleView.setTitleColor(color);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setScreenOrientation(final String json) {
        LogUtils.d("sqyx_sdk", "setScreenOrientation:" + json);
        if (webView == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    int orientation = jobj.optInt("orientation");
                    // Orientation 1 locks portrait, while 0, a missing key or any other number
                    // locks landscape; for example {"orientation":2} gives
                    // SCREEN_ORIENTATION_LANDSCAPE.
                    activity.setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void copyString(final String json) {
        LogUtils.d("sqyx_sdk", "copyString:" + json);
        // Runs directly on the bridge thread without posting. It puts the content on the clipboard
        // as plain text labelled "text", and a missing key copies an empty string.
        try {
            JSONObject jobj = new JSONObject(json);
            String content = jobj.optString("content");
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("text", content);
            cmb.setPrimaryClip(clipData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getMobile() {
        LogUtils.d("sqyx_sdk", "getMobile:");
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone permission the system throws SecurityException, which is caught and
            // answered with an empty string. The platform may also return null when the SIM does
            // not report a number.
            return telephonyManager.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getPackname() {
        LogUtils.d("sqyx_sdk", "getPackname:");
        try {
            return activity.getApplication().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getVersionName() {
        LogUtils.d("sqyx_sdk", "getVersionName:");
        return AppUtils.getAppVersionName();
    }

    @JavascriptInterface
    public String getDeviceName() {
        LogUtils.d("sqyx_sdk", "getDeviceName:");
        return DeviceUtils.getModel();
    }

    @JavascriptInterface
    public String getNetworkType() {
        LogUtils.d("sqyx_sdk", "getNetworkType:");
        // Sends the enum constant's name as text rather than its ordinal.
        return NetworkUtils.getNetworkType().name();
    }

    @JavascriptInterface
    public String getSysName() {
        LogUtils.d("sqyx_sdk", "getSysName:");
        return "android";
    }

    @JavascriptInterface
    public String getSysVersion() {
        LogUtils.d("sqyx_sdk", "getSysVersion:");
        // DeviceUtils.getSDKVersionName gives the Android release name as a string, not the
        // numeric API level.
        return DeviceUtils.getSDKVersionName();
    }

    @JavascriptInterface
    public void closeUI() {
        LogUtils.d("sqyx_sdk", "closeUI:");
        // Same steps as closeWeb: mark the UI closed, then finish this activity on the main
        // thread.
        if (webView != null) {
            webView.markUiClose();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void closeApp() {
        LogUtils.d("sqyx_sdk", "closeApp:");
        if (webView != null) {
            webView.markUiClose();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity, not only the current screen.
                activity.finishAffinity();
            }
        });
    }

    @JavascriptInterface
    public void getDeviceInfo() {
        LogUtils.d("sqyx_sdk", "getDeviceInfo:");
    }

    @JavascriptInterface
    public void openUrlByNewUI(String json) {
        LogUtils.d("sqyx_sdk", "openUrlByNewUI:" + json);
    }

    /**
     * Synchronous handler getters like this one return the handler's value directly on the bridge
     * thread, or an empty string when no handler is set.
     */
    @JavascriptInterface
    public String getToken() {
        if (userHandler == null) {
            return "";
        }
        return userHandler.getToken();
    }

    @JavascriptInterface
    public String getAppId() {
        if (userHandler == null) {
            return "";
        }
        return userHandler.getAppId();
    }

    @JavascriptInterface
    public String getClientId() {
        if (userHandler == null) {
            return "";
        }
        return userHandler.getClientId();
    }

    @JavascriptInterface
    public String getClientKey() {
        if (userHandler == null) {
            return "";
        }
        return userHandler.getClientKey();
    }

    @JavascriptInterface
    public void setToken(String json) {
        if (userHandler == null) {
            return;
        }
        // Unlike the other handler actions, this is forwarded immediately on the bridge thread,
        // and the raw string goes to the handler unparsed.
        userHandler.setToken(json);
    }

    /**
     * Expects {"packageName":...} and returns isAppInstalled's 1 or 0. It returns -1 both when the
     * installed list is empty and when the JSON cannot be parsed, so -1 means the answer is
     * unknown rather than not installed.
     */
    @JavascriptInterface
    public int isInstallApplication(String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            String packageName = jobj.optString("packageName");
            return isAppInstalled(activity, packageName);
        } catch (Exception e) {
            Log.e("sdkweb", "isInstallApplication:" + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @JavascriptInterface
    public void openApp(String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // no launchable activity for this package
        if (intent == null) {
            return;
        }
        // Takes a bare package name rather than a JSON object, and tags the launch intent with an
        // int extra "type" set to 1.
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

    /**
     * Scans every installed package and compares exact package names. It returns 1 on the first
     * match, 0 when none match, and -1 when the list is null or empty.
     */
    public static int isAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(0);
        if (apps == null || apps.size() == 0) {
            return -1;
        }
        for (int i = 0; i < apps.size(); i++) {
            packageInfo = apps.get(i);
            if (packageInfo.packageName.equals(packageName)) {
                return 1;
            }
        }
        return 0;
    }

    @JavascriptInterface
    public void showHint(final String json) {
        // The toast is built inside the posted runnable because Toast needs a Looper thread; a
        // missing hint key shows an empty toast.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject(json);
                    String hint = jobj.optString("hint");
                    //默认Toast.LENGTH_SHORT
                    Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void resetToken() {
        if (userHandler == null) {
            return;
        }
        // Account actions like this one are posted, so they run on the main thread in the order
        // the page called them; the null check is made at call time.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.resetToken();
            }
        });
    }

    @JavascriptInterface
    public void logout() {
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.logout();
            }
        });
    }

    @JavascriptInterface
    public String getAgent() {
        if (userHandler == null) {
            return "";
        }
        return userHandler.getAgent();
    }

    @JavascriptInterface
    public void changeAccount() {
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.changeAccount();
            }
        });
    }

    @JavascriptInterface
    public void selectAccountLogin(final String account, final String password) {
        if (userHandler == null) {
            return;
        }
        // Takes two plain string arguments instead of JSON, captured as finals for the posted
        // runnable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.selectAccountLogin(account, password);
            }
        });
    }

    @JavascriptInterface
    public void saveContent(final String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            String key = jobj.optString("key");
            String value = jobj.optString("value");
            // commit writes synchronously, so a getContent right after sees the value; a missing
            // key or value is stored as an empty string through optString. Only JSONException is
            // caught here.
            activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, value)
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getRoleInfo() {
        try {
            // There is no null check here: with no handler, the NullPointerException is caught
            // below and an empty string is returned.
            return userHandler.getRoleInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getContent(final String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            String key = jobj.optString("key");
            // Keys that were never saved, or were removed by cleanContent, return the empty
            // default.
            return activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public void cleanContent() {
        try {
            // Removes every entry in the store, not only keys written by the current page.
            activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void completeAuth() {
        LogUtils.e("completeAuth");
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.completeAuth();
            }
        });

    }

    @JavascriptInterface
    public void switchLittleAccount() {
        LogUtils.d("sqyx_sdk", "switchLittleAccount:");
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.switchLittleAccount();
            }
        });
    }

    @JavascriptInterface
    public void autoLogin(final boolean enable) {
        LogUtils.d("sqyx_sdk", "autoLogin:" + enable);
        if (userHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userHandler.autoLogin(enable);
            }
        });
    }

    @JavascriptInterface
    public boolean getAutoLogin() {
        // Defaults to true, so the page receives true until a handler reports otherwise.
        boolean auto = true;
        if (userHandler != null) {
            auto = userHandler.getAutoLogin();
        }
        LogUtils.d("sqyx_sdk", "getAutoLogin:" + auto);
        return auto;
    }

    @JavascriptInterface
    public String getSdkVersion() {
        if (userHandler != null) {
            return userHandler.getSdkVersion();
        }
        // Fixed fallback when no handler is set; the handler's value is used whenever one exists.
        return "V2.0.0";
    }
}
