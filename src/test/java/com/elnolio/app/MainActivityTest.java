/*
 * Drives MainActivity and SplashActivity under Robolectric to check which configured server the
 * Capacitor bridge loads, how a failed main-frame load moves to the next server, how a working
 * server is remembered, when the splash overlay hides, and how back presses go through page
 * JavaScript. Tests reach the WebView through the bridge and its Robolectric shadow. They inject
 * load errors and page events by calling the installed WebViewClient directly. Much of the
 * activity's reaction is posted to the main looper, so injected events are usually followed by
 * idle() before asserting.
 */
package com.elnolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * The tests treat FIRST as the server loaded by default and SECOND as the fallback, and
     * compare loaded and saved URLs to these exact strings, trailing slash included.
     */
    private static final String FIRST = "http://localhost:8080/";
    private static final String SECOND = "http://localhost:8081/";
    /**
     * A fixed connection error passed to onReceivedError whenever a test simulates a failed load.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        public CharSequence getDescription() { return "refused"; }
    };

    @Before
    public void provideWebViewPackage() {
        // Stands in for the host's WebView provider, which Robolectric lacks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.86";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * Follows the real launch path: idling lets SplashActivity start MainActivity, and the
     * captured intent then builds the MainActivity under test.
     */
    @Test
    public void splashStartsBridgeForFirstServer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        assertEquals(FIRST, loadedUrl(main));
        assertEquals(FIRST, main.getBridge().getConfig().getServerUrl());
        assertNotNull(shadowOf(webView(main)).getJavascriptInterface("ZexaNativeSplash"));
    }

    /**
     * The new Bridge is checked only after idle() because the switch is posted. The last server's
     * failure is asserted without idling, and it yields the toast rather than another switch.
     */
    @Test
    public void mainFrameErrorFallsBackToNextServerAndLastFailureShowsToast() {
        ActivityController<MainActivity> app = launch();
        Bridge first = app.get().getBridge();

        fail(app.get(), FIRST);
        idle();

        assertNotSame(first, app.get().getBridge());
        assertEquals(SECOND, loadedUrl(app.get()));
        fail(app.get(), SECOND);
        assertEquals("启动失败，请检查可用域名配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyMainFrameErrorsOfCurrentOriginSwitchOnce() {
        ActivityController<MainActivity> app = launch();
        MainActivity main = app.get();
        WebViewClient client = client(main);

        // None of these may switch: a subresource error on FIRST, a main-frame error on localhost
        // with no port, and an HTTP error on another host using FIRST's port.
        client.onReceivedError(webView(main), request(FIRST + "app.js", false), ERROR);
        fail(main, "http://localhost/");
        client.onReceivedHttpError(webView(main), request("http://example.com:8080/", true), null);
        idle();
        assertSame(main, app.get());

        // Scheme and host compare case-insensitively; a second error during the switch is ignored.
        client.onReceivedHttpError(webView(main), request("HTTP://LOCALHOST:8080/page?q=1", true), null);
        // SECOND fails before idle(), while the switch to it is still pending; the expected load
        // of SECOND with no toast means this error must not count as a final failure.
        fail(main, SECOND);
        idle();
        assertEquals(SECOND, loadedUrl(app.get()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverThatWorkedIsSavedAndTriedFirstNextLaunch() {
        ActivityController<MainActivity> app = launch();
        fail(app.get(), FIRST);
        idle();
        client(app.get()).onPageCommitVisible(webView(app.get()), SECOND + "home");
        assertEquals(SECOND, prefs().getString("last_good_url", null));

        MainActivity working = app.get();
        fail(working, SECOND);
        idle();
        assertSame(working, app.get());
        assertNull(ShadowToast.getTextOfLatestToast());

        assertEquals(SECOND, loadedUrl(launch().get()));
    }

    @Test
    public void rememberedUrlIsNormalizedAndUsedOnlyWhenStillConfigured() {
        // commit() writes synchronously, so the value is in place before the next launch reads it.
        prefs().edit().putString("last_good_url", "http://gone.example/").commit();
        assertEquals(FIRST, loadedUrl(launch().get()));

        // Query and fragment are dropped and a trailing slash added, so this matches SECOND and is
        // used.
        prefs().edit().putString("last_good_url", "http://localhost:8081?x=1#top").commit();
        assertEquals(SECOND, loadedUrl(launch().get()));
    }

    @Test
    public void missingConfigUsesDefaultConfigWithoutFallbackClient() {
        MainActivity main = Robolectric.buildActivity(WithoutConfig.class).setup().get();

        // Compares the exact class: a subclass installed for fallback would fail this.
        assertEquals(BridgeWebViewClient.class, client(main).getClass());
        assertEquals("https://localhost", loadedUrl(main));
    }

    /** Sees no assets, as if capacitor.config.json were missing. */
    public static class WithoutConfig extends MainActivity {
        /**
         * Held in a field so every getAssets call returns the same manager.
         */
        private final AssetManager noAssets = new AssetManager();

        @Override
        public AssetManager getAssets() {
            return noAssets;
        }
    }

    @Test
    public void splashOverlayFadesOutWhenPageIsReady() throws Exception {
        MainActivity main = launch().get();
        View overlay = main.findViewById(R.id.startup_splash_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The page-facing ready method is invoked reflectively, as page JavaScript would call it.
        // setAccessible allows for the interface object's class not being public. 200 ms of looper
        // time then lets the fade finish in GONE.
        Object page = shadowOf(webView(main)).getJavascriptInterface("ZexaNativeSplash");
        java.lang.reflect.Method ready = page.getClass().getMethod("ready");
        ready.setAccessible(true);
        ready.invoke(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void splashOverlayFadesOutAfterFiveSeconds() {
        MainActivity main = launch().get();
        View overlay = main.findViewById(R.id.startup_splash_overlay);

        // Without a ready call, the overlay is still visible at 4900 ms and gone by 5200 ms, which
        // brackets a timeout of about five seconds plus its fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backIsOfferedToPageFirst() {
        // The JSON string "handled" keeps the activity open after native-back is evaluated.
        // "unhandled", the JSON null literal and a Java null each let it finish.
        MainActivity handled = pressBack("\"handled\"");
        assertFalse(handled.isFinishing());
        assertTrue(shadowOf(webView(handled)).getLastEvaluatedJavascript().contains("native-back"));

        for (String unhandled : new String[] { "\"unhandled\"", "null", null }) {
            assertTrue(pressBack(unhandled).isFinishing());
        }
    }

    /**
     * Each call builds a fresh activity. The first idle runs the posted evaluation so its callback
     * exists. pageAnswer is delivered JSON-encoded, as the WebView would deliver it, and the
     * second idle lets the activity act on it.
     */
    private MainActivity pressBack(String pageAnswer) {
        MainActivity main = launch().get();
        main.onBackPressed();
        idle();
        shadowOf(webView(main)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        idle();
        return main;
    }

    /**
     * setup() drives the activity through create, start and resume and makes it visible, so the
     * bridge and WebView exist when this returns.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void fail(MainActivity main, String url) {
        client(main).onReceivedError(webView(main), request(url, true), ERROR);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(MainActivity main) {
        return main.getBridge().getWebView();
    }

    /**
     * Null if nothing has been passed to loadUrl yet.
     */
    private static String loadedUrl(MainActivity main) {
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity main) {
        return shadowOf(webView(main)).getWebViewClient();
    }

    /**
     * Robolectric resets application state between tests, so each test starts without
     * last_good_url unless it writes one.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("capacitor_startup", Context.MODE_PRIVATE);
    }

    /**
     * Only the URL and the main-frame flag vary, the two things these tests change between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
