/*
 * Robolectric tests that start HostActivity, take the bridge back out of its WebView, and call its
 * page-facing methods the way JavaScript would, mostly with JSON strings. They check the effects
 * the host can observe: the recorded handler and title calls, window flags and orientation,
 * started intents, clipboard, toasts, content-resolver inserts and stored values. Many bridge
 * actions only take effect after the main looper runs, so tests idle it before reading results.
 * setUp builds a fresh activity, which gives each test, and each setUp call within one, an empty
 * call list.
 */
package com.taltanor.sdkweb.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.taltanor.sdkweb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JSCommonApiTest {
    private HostActivity host;
    private JSCommonApi page;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The very object the WebView exposes, not a second bridge, so calls here record into
        // host.calls.
        page = (JSCommonApi) shadowOf(host.webView).getJavascriptInterface("sdk");
    }

    /**
     * Runs every task queued on the main looper, so posted handler and title calls land before the
     * snapshot.
     */
    private String[] callsAfterIdle() {
        ShadowLooper.idleMainLooper();
        return host.calls.toArray(new String[0]);
    }

    @Test
    public void bridgeFacts() {
        assertEquals("1.0", page.getJsSdkVersion());
        assertEquals("andsdk", page.getEnvironment());
        // Passes through to the recording handler, which answers with the method name. That is why
        // exactly one call shows up below.
        assertEquals("getSdkVersion", page.getSdkVersion());
        // Answers with the strings "1" and "0", not booleans, and only looks up the name; nothing
        // is run.
        assertEquals("1", page.isSupportMethod("{\"methodName\":\"getContent\"}"));
        assertEquals("0", page.isSupportMethod("{\"methodName\":\"noSuchMethod\"}"));
        assertEquals("1", page.isSupportMethod("{\"methodName\":\"logout\"}"));
        assertEquals("1", page.isSupportMethod("{\"methodName\":\"setToken\"}"));
        assertArrayEquals("asking runs nothing", new String[]{"getSdkVersion"}, callsAfterIdle());
        assertEquals("sdkweb", host.getString(R.string.app_name));
    }

    @Test
    public void deviceAndAppFacts() {
        String deviceId = page.getDeviceId();
        assertFalse(deviceId.isEmpty());
        // The same id comes back on a second call.
        assertEquals(deviceId, page.getDeviceId());
        assertNotNull(page.getMac());
        // The mobile number is read from the telephony service, so the shadow's line number is set
        // first.
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
        assertEquals("13800000000", page.getMobile());
        assertEquals(Build.MODEL, page.getDeviceName());
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network is reported as "NETWORK_WIFI".
        assertEquals("NETWORK_WIFI", page.getNetworkType());
        assertEquals("android", page.getSysName());
        assertEquals(Build.VERSION.RELEASE, page.getSysVersion());
        assertEquals("com.taltanor.sdkweb", page.getPackname());
        // Edits the shadow's own package record, so getVersionName reads "2.1" without
        // reinstalling.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionName = "2.1";
        assertEquals("2.1", page.getVersionName());
        // The default portrait configuration gives "1"; switching the qualifiers to "land" gives
        // "0".
        assertEquals("1", page.getScreenOrientation());
        RuntimeEnvironment.setQualifiers("land");
        assertEquals("0", page.getScreenOrientation());
    }

    @Test
    public void accountActionsReachTheHandlerAndItsValuesComeBack() {
        page.setIdentify("id-1");
        page.notifyOpenChat();
        page.switchFloat(2);
        page.setToken("{\"token\":\"t\"}");
        page.resetToken();
        page.logout();
        page.changeAccount();
        page.selectAccountLogin("ann", "pw");
        page.completeAuth();
        page.switchLittleAccount();
        page.autoLogin(true);
        // setToken is recorded first although setIdentify was called before it. setToken therefore
        // reaches the handler at once, while the other actions are queued and run in call order
        // when the looper idles. Arguments are joined with commas, as in
        // "selectAccountLogin:ann,pw".
        assertArrayEquals(new String[]{"setToken:{\"token\":\"t\"}", "authIdentify:id-1", "notifyOpenChat",
                "switchFloat:2", "resetToken", "logout", "changeAccount", "selectAccountLogin:ann,pw", "completeAuth",
                "switchLittleAccount", "autoLogin:true"}, callsAfterIdle());
        // Getters need no idle; each returns the proxy's name answer.
        assertEquals("getRsaKey", page.getRsaKey());
        assertEquals("getToken", page.getToken());
        assertEquals("getAppId", page.getAppId());
        assertEquals("getClientId", page.getClientId());
        assertEquals("getClientKey", page.getClientKey());
        assertEquals("getAgent", page.getAgent());
        assertEquals("getRoleInfo", page.getRoleInfo());
        // False is the proxy's fixed boolean answer.
        assertFalse(page.getAutoLogin());
    }

    @Test
    public void titleBar() {
        page.setTitle("{\"title\":\"Shop\"}");
        page.setTitleColor("{\"color\":\"#ff0000\"}");
        page.setTitleVisibility("{\"type\":0}");
        page.setTitleVisibility("{\"type\":1}");
        // The bridge pulls the field out of each JSON argument. Title type 0 maps to View.GONE and
        // 1 to View.VISIBLE.
        assertArrayEquals(new String[]{"setTitle:Shop", "setTitleColor:#ff0000", "setVisibility:" + View.GONE,
                "setVisibility:" + View.VISIBLE}, callsAfterIdle());
    }

    @Test
    public void window() {
        page.setStatusVisibility("{\"type\":0}");
        page.setScreenOrientation("{\"orientation\":0}");
        // Window changes are posted, so they are only visible after the looper idles.
        ShadowLooper.idleMainLooper();
        // Status type 0 sets FLAG_FULLSCREEN, and orientation 0 asks for landscape.
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        page.setStatusVisibility("{\"type\":1}");
        page.setScreenOrientation("{\"orientation\":1}");
        ShadowLooper.idleMainLooper();
        // Type 1 clears the flag again, and orientation 1 asks for portrait.
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
    }

    @Test
    public void closing() {
        page.closeWeb();
        assertClosed();
        // Rebuilds the host so the next close method starts from an empty list and an activity
        // that is not finishing.
        setUp();
        page.closeUI();
        assertClosed();
        setUp();
        page.closeApp();
        assertClosed();
    }

    private void assertClosed() {
        // Each close path marks the UI closed exactly once and finishes the activity.
        assertArrayEquals(new String[]{"markUiClose"}, callsAfterIdle());
        assertTrue(host.isFinishing());
    }

    private void registerActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        // Makes the shadow package manager resolve this intent to an activity in another app.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent startedAfterIdle() {
        ShadowLooper.idleMainLooper();
        // Pops the next started intent, so each call consumes one launch.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void handOffToOtherApps() {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086"));
        registerActivityFor(sms);
        page.sendSMS("{\"mobile\":\"10086\",\"content\":\"hi\"}");
        Intent started = startedAfterIdle();
        assertEquals(sms.getData(), started.getData());
        // The SMS text travels in the "sms_body" extra, and the number in the smsto URI.
        assertEquals("hi", started.getStringExtra("sms_body"));

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086"));
        registerActivityFor(dial);
        page.openPhone("{\"mobile\":\"10086\"}");
        assertEquals(dial.getData(), startedAfterIdle().getData());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"));
        registerActivityFor(view);
        page.outWeb("{\"url\":\"https://example.com/a\"}");
        assertEquals(view.getData(), startedAfterIdle().getData());

        // Returns 0 while the package is absent. After install plus a registered launcher activity
        // it returns 1; bad JSON gives -1.
        assertEquals(0, page.isInstallApplication("{\"packageName\":\"com.example.other\"}"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(host.getPackageManager()).installPackage(other);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.other");
        registerActivityFor(launcher);
        assertEquals(1, page.isInstallApplication("{\"packageName\":\"com.example.other\"}"));
        // Takes a bare package name rather than JSON, and starts at once, so no idle is needed.
        page.openApp("com.example.other");
        started = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.other", "com.example.other.Main"), started.getComponent());
        // The launch names the resolved component explicitly and carries an int extra "type" of 1.
        assertEquals(1, started.getIntExtra("type", 0));
    }

    @Test
    public void clipboardAndHint() {
        // The clipboard is written immediately, but the toast from showHint is posted and needs an
        // idle.
        page.copyString("{\"content\":\"code-42\"}");
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.showHint("{\"hint\":\"saved\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageStorage() {
        page.saveContent("{\"key\":\"level\",\"value\":\"7\"}");
        // Values round-trip by key; cleanContent empties the store, after which reads give "".
        assertEquals("7", page.getContent("{\"key\":\"level\"}"));
        page.cleanContent();
        assertEquals("", page.getContent("{\"key\":\"level\"}"));
    }

    @Test
    public void saveToAlbumPutsOneImageInTheAlbum() {
        page.saveToAlbum();
        ShadowLooper.idleMainLooper();
        ShadowContentResolver album = shadowOf(host.getContentResolver());
        assertEquals(1, album.getInsertStatements().size());
        // Exactly one insert, aimed at the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getInsertStatements().get(0).getUri());
        assertTrue("a failed write takes the image out again", album.getDeleteStatements().isEmpty());
    }

    @Test
    public void errorPaths() {
        // Bad JSON is swallowed rather than thrown. Reads answer "", and setTitle records nothing.
        page.saveContent("not json");
        assertEquals("", page.getContent("not json"));
        assertEquals("", page.getContent("{\"key\":\"never saved\"}"));
        assertEquals(-1, page.isInstallApplication("not json"));
        page.setTitle("not json");
        assertArrayEquals(new String[0], callsAfterIdle());

        // A bridge with no IUserHandler set, and not attached to the WebView. Getters fall back to
        // "V2.0.0", empty strings and true, and account actions are dropped without recording.
        page = new JSCommonApi(host, host);
        assertEquals("V2.0.0", page.getSdkVersion());
        assertEquals("", page.getToken());
        assertEquals("", page.getRoleInfo());
        assertTrue(page.getAutoLogin());
        page.logout();
        page.switchFloat(1);
        assertArrayEquals(new String[0], callsAfterIdle());
    }
}
