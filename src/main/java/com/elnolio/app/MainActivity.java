/*
 * Hosts a Capacitor bridge and chooses which server URL it loads at startup. Candidate URLs come
 * from the bundled config JSON, with the last URL that loaded successfully moved to the front. If
 * the main-frame load of the current origin fails, the next URL is tried by recreating the
 * activity, and the index survives through the saved instance state. The first page that commits
 * on the current origin is stored as the last good URL. The splash overlay fades out when page
 * script calls ready() on the ZexaNativeSplash interface, or after a 5 second timeout, whichever
 * comes first.
 */
package com.elnolio.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Asset read once in onCreate; if it is missing or invalid, an empty object is used and the
     * URL list ends up empty.
     */
    private static final String CONFIG_FILE = "capacitor.config.json";
    private static final String PREFS_NAME = "capacitor_startup";
    private static final String PREF_LAST_GOOD_URL = "last_good_url";
    private static final long SPLASH_TIMEOUT_MS = 5000L;
    private static final String STATE_STARTUP_INDEX = "startup_index";

    /**
     * Ordered, duplicate-free list built by buildStartupUrls. An empty list means the default
     * Capacitor config is used with no fallback.
     */
    private final List<String> startupUrls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject configJson;
    private JSONObject pluginsConfig;
    /**
     * Index into startupUrls. It must stay within the list's size, because getCurrentStartupUrl
     * does no bounds check.
     */
    private int currentStartupIndex = 0;
    private boolean startupSucceeded = false;
    /**
     * Set while a recreate to the next URL is pending, so further errors from the dying page do
     * not advance the index twice.
     */
    private boolean switchingDomain = false;
    private boolean splashHidden = false;
    private View splashOverlay;

    private final Runnable hideSplashOnTimeout = this::hideSplashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Config, URL list and restored index are set up before super.onCreate, which leads to
        // load() building the bridge from them.
        loadConfigJson();
        startupUrls.addAll(buildStartupUrls());
        if (savedInstanceState != null) {
            // Non-null after the recreate in moveToNextStartupUrl, so the new instance starts at
            // the advanced index instead of 0.
            currentStartupIndex = savedInstanceState.getInt(STATE_STARTUP_INDEX);
        }

        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate has set the content view. hideSplashOverlay tolerates a
        // null result.
        splashOverlay = findViewById(R.id.startup_splash_overlay);
    }

    @Override
    protected void load() {
        createBridgeForCurrentDomain();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STARTUP_INDEX, currentStartupIndex);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(hideSplashOnTimeout);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // dispatchNativeBackEvent decides asynchronously, so a false return only means there was
        // no WebView to ask.
        if (!dispatchNativeBackEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true as soon as the script is posted. The default back action then runs later, only
     * if the page reports the back press as unhandled.
     */
    private boolean dispatchNativeBackEvent() {
        if (bridge == null) {
            return false;
        }

        WebView webView = bridge.getWebView();
        if (webView == null) {
            return false;
        }

        // Tries three handlers in order: a cancelled 'native-back' event, a uni page stack deeper
        // than one, then browser history longer than one. Any exception counts as unhandled.
        String script =
            "(function(){" +
            "try{" +
            "var event=new CustomEvent('native-back',{cancelable:true,detail:{source:'android'}});" +
            "var handled=!window.dispatchEvent(event);" +
            "if(handled){return 'handled';}" +
            "if(window.uni&&typeof window.getCurrentPages==='function'){" +
            "var pages=window.getCurrentPages();" +
            "if(Array.isArray(pages)&&pages.length>1){" +
            "window.uni.navigateBack({delta:1});" +
            "return 'handled';" +
            "}" +
            "}" +
            "if(window.history&&window.history.length>1){window.history.back();return 'handled';}" +
            "return 'unhandled';" +
            "}catch(e){return 'unhandled';}" +
            "})();";

        webView.post(() -> webView.evaluateJavascript(script, result -> {
            // evaluateJavascript delivers a JSON-encoded value, so the string unhandled arrives
            // with its quotes. A null result is also treated as unhandled.
            if ("\"unhandled\"".equals(result) || result == null || "null".equals(result)) {
                runOnUiThread(() -> super.onBackPressed());
            }
        }));
        return true;
    }

    private void createBridgeForCurrentDomain() {
        // With no configured URLs, the bridge uses the default config and the plain web view
        // client, so startup failures never trigger a fallback.
        if (startupUrls.isEmpty()) {
            config = CapConfig.loadDefault(this);
            bridge = this.bridgeBuilder.addPlugins(this.initialPlugins).setConfig(this.config).create();
            disableSafeBrowsing();
            bridge.getWebView().addJavascriptInterface(new StartupBridge(), "ZexaNativeSplash");
            this.keepRunning = this.bridge.shouldKeepRunning();
            this.onNewIntent(getIntent());
            scheduleSplashTimeout();
            return;
        }

        config = buildRuntimeConfig(getCurrentStartupUrl());
        bridge = this.bridgeBuilder.addPlugins(this.initialPlugins).setConfig(this.config).create();
        disableSafeBrowsing();
        bridge.getWebView().addJavascriptInterface(new StartupBridge(), "ZexaNativeSplash");
        // The fallback client replaces the bridge's client, so failure detection applies only when
        // there are URLs to fall back to.
        bridge.setWebViewClient(new StartupFallbackWebViewClient(bridge));
        this.keepRunning = this.bridge.shouldKeepRunning();
        this.onNewIntent(getIntent());
        // Runs on every bridge build, so a recreated activity gets its own 5 second timeout.
        scheduleSplashTimeout();
    }

    private void disableSafeBrowsing() {
        bridge.getWebView().getSettings().setSafeBrowsingEnabled(false);
    }

    /**
     * Copies each listed setting from the default config, but points the server URL at the chosen
     * candidate and strips empty allowNavigation entries. Plugin settings come from the raw JSON,
     * because CapConfig.Builder takes them as a JSONObject.
     */
    private CapConfig buildRuntimeConfig(String serverUrl) {
        CapConfig baseConfig = CapConfig.loadDefault(this);
        CapConfig.Builder builder = new CapConfig.Builder(this)
            .setHTML5mode(baseConfig.isHTML5Mode())
            .setServerUrl(serverUrl)
            .setErrorPath(baseConfig.getErrorPath())
            .setHostname(baseConfig.getHostname())
            .setStartPath(baseConfig.getStartPath())
            .setAndroidScheme(baseConfig.getAndroidScheme())
            .setAllowNavigation(sanitizeAllowNavigation(baseConfig.getAllowNavigation()))
            .setOverriddenUserAgentString(baseConfig.getOverriddenUserAgentString())
            .setAppendedUserAgentString(baseConfig.getAppendedUserAgentString())
            .setBackgroundColor(baseConfig.getBackgroundColor())
            .setAllowMixedContent(baseConfig.isMixedContentAllowed())
            .setCaptureInput(baseConfig.isInputCaptured())
            .setUseLegacyBridge(baseConfig.isUsingLegacyBridge())
            .setResolveServiceWorkerRequests(baseConfig.isResolveServiceWorkerRequests())
            .setWebContentsDebuggingEnabled(baseConfig.isWebContentsDebuggingEnabled())
            .setZoomableWebView(baseConfig.isZoomableWebView())
            .setLoggingEnabled(baseConfig.isLoggingEnabled())
            .setInitialFocus(baseConfig.isInitialFocus());

        if (pluginsConfig != null) {
            builder.setPluginsConfiguration(pluginsConfig);
        }

        return builder.create();
    }

    /**
     * Drops null and blank entries and removes duplicates while keeping order. For example,
     * ["a.com", "", "a.com"] gives ["a.com"]. Returns null when nothing is left.
     */
    private String[] sanitizeAllowNavigation(String[] allowNavigation) {
        if (allowNavigation == null) {
            return null;
        }

        Set<String> sanitized = new LinkedHashSet<>();
        for (String origin : allowNavigation) {
            if (origin == null || origin.isBlank()) {
                continue;
            }
            sanitized.add(origin);
        }

        if (sanitized.isEmpty()) {
            return null;
        }

        return sanitized.toArray(new String[0]);
    }

    private void loadConfigJson() {
        try (InputStream inputStream = getAssets().open(CONFIG_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder jsonText = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. This is harmless for JSON, whose string
                // values cannot contain raw line breaks.
                jsonText.append(line);
            }

            configJson = new JSONObject(jsonText.toString());
            pluginsConfig = configJson.optJSONObject("plugins");
        } catch (IOException | JSONException e) {
            configJson = new JSONObject();
            pluginsConfig = null;
        }
    }

    /**
     * Puts server.url first, then fallbackUrls in order, with duplicates removed after
     * normalization. The stored last good URL is moved to the front only if it is still among the
     * candidates. For example, url A, fallbacks [B, A, C] and last good C give [C, A, B].
     */
    private List<String> buildStartupUrls() {
        Set<String> candidateUrls = new LinkedHashSet<>();
        JSONObject server = configJson.optJSONObject("server");
        if (server != null) {
            addNormalizedUrl(candidateUrls, server.optString("url", null));
            JSONArray fallbackUrls = server.optJSONArray("fallbackUrls");
            if (fallbackUrls != null) {
                for (int i = 0; i < fallbackUrls.length(); i++) {
                    addNormalizedUrl(candidateUrls, fallbackUrls.optString(i, null));
                }
            }
        }

        String lastGoodUrl = normalizeUrl(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_LAST_GOOD_URL, null));
        if (lastGoodUrl != null && candidateUrls.remove(lastGoodUrl)) {
            List<String> result = new ArrayList<>();
            result.add(lastGoodUrl);
            result.addAll(candidateUrls);
            return result;
        }

        return new ArrayList<>(candidateUrls);
    }

    private void addNormalizedUrl(Set<String> target, String rawUrl) {
        String normalized = normalizeUrl(rawUrl);
        if (normalized != null) {
            target.add(normalized);
        }
    }

    private String normalizeUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return null;
        }

        try {
            URI uri = new URI(rawUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return null;
            }

            int port = uri.getPort();
            String path = uri.getPath();
            String normalizedPath = path == null || path.isBlank() ? "/" : path;
            return new URI(scheme, uri.getUserInfo(), host, port, normalizedPath, null, null).toString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private String getCurrentStartupUrl() {
        return startupUrls.get(currentStartupIndex);
    }

    /**
     * Only a main-frame request on the current candidate's origin, made before success and while
     * no switch is pending, counts as a startup failure.
     */
    private boolean shouldHandleStartupFailure(WebResourceRequest request) {
        if (request == null || !request.isForMainFrame() || startupSucceeded || switchingDomain) {
            return false;
        }

        if (startupUrls.isEmpty()) {
            return false;
        }

        String requestedUrl = normalizeUrl(request.getUrl().toString());
        if (requestedUrl == null) {
            return false;
        }

        return sameOrigin(requestedUrl, getCurrentStartupUrl());
    }

    private boolean sameOrigin(String firstUrl, String secondUrl) {
        if (firstUrl == null || secondUrl == null) {
            return false;
        }

        try {
            URI first = new URI(firstUrl);
            URI second = new URI(secondUrl);
            return equalsIgnoreCaseNullable(first.getScheme(), second.getScheme())
                && equalsIgnoreCaseNullable(first.getHost(), second.getHost())
                && first.getPort() == second.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private boolean equalsIgnoreCaseNullable(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equalsIgnoreCase(b);
    }

    /**
     * On the last candidate, the failure message is shown and false is returned, so the caller
     * falls through to the base client's error handling.
     */
    private boolean moveToNextStartupUrl(WebView webView) {
        if (currentStartupIndex + 1 >= startupUrls.size()) {
            switchingDomain = false;
            showStartupFailureMessage();
            return false;
        }

        switchingDomain = true;
        currentStartupIndex++;
        // Posted so that the bridge is not destroyed while its own client callback is still
        // running. Capacitor registers activity-result launchers while it builds a bridge, which
        // an activity allows only before it starts, so the new bridge comes with a recreated
        // activity that keeps the index.
        webView.post(this::recreate);
        return true;
    }

    /**
     * Runs at most once per activity instance. The URL is written with apply(), which does not
     * wait for the write to finish.
     */
    private void markStartupSucceeded() {
        if (startupSucceeded || startupUrls.isEmpty()) {
            return;
        }

        startupSucceeded = true;
        switchingDomain = false;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_GOOD_URL, getCurrentStartupUrl())
            .apply();
    }

    private void showStartupFailureMessage() {
        runOnUiThread(() -> Toast.makeText(this, "启动失败，请检查可用域名配置", Toast.LENGTH_LONG).show());
    }

    /**
     * Removing the callback first leaves at most one pending timeout.
     */
    private void scheduleSplashTimeout() {
        handler.removeCallbacks(hideSplashOnTimeout);
        handler.postDelayed(hideSplashOnTimeout, SPLASH_TIMEOUT_MS);
    }

    /**
     * splashHidden makes repeat calls from the timeout and ready() harmless. The overlay fades
     * over 180 ms and is then removed from the layout.
     */
    private void hideSplashOverlay() {
        if (splashHidden || splashOverlay == null) {
            return;
        }

        splashHidden = true;
        handler.removeCallbacks(hideSplashOnTimeout);
        splashOverlay
            .animate()
            .alpha(0f)
            .setDuration(180L)
            .withEndAction(() -> splashOverlay.setVisibility(View.GONE))
            .start();
    }

    private class StartupBridge {
        @JavascriptInterface
        public void ready() {
            // JavascriptInterface methods are called off the UI thread, so the view work is moved
            // back onto it.
            runOnUiThread(() -> hideSplashOverlay());
        }
    }

    private class StartupFallbackWebViewClient extends BridgeWebViewClient {
        StartupFallbackWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // A committed page counts as success only on the current candidate's origin. A page
            // committed on any other origin leaves the fallback active.
            if (!startupSucceeded && url != null && sameOrigin(normalizeUrl(url), getCurrentStartupUrl())) {
                markStartupSucceeded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (shouldHandleStartupFailure(request) && moveToNextStartupUrl(view)) {
                return;
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses on the main-frame start page also advance to the next URL, not
            // just network errors.
            if (shouldHandleStartupFailure(request) && moveToNextStartupUrl(view)) {
                return;
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
