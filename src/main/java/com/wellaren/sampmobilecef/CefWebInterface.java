/*
 * Bridges the page and the manager in both directions. The first three methods run JavaScript in
 * the page on the UI thread, passing each argument as a Gson-escaped JSON string so quotes cannot
 * break the call. The annotated methods are exposed to the page as CefClient and are called off
 * the UI thread. Those that touch views post to the UI thread, while event, connection and
 * analytics calls go straight through.
 */
package com.wellaren.sampmobilecef;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.ixvitec.online.core.analytics.AnalyticsManager;

public class CefWebInterface {

    private WebView mWebView;
    private CefJavaManager mJavaManager;
    private final Gson gson = new Gson();
    private boolean mWebResolutionLogged = false;

    CefWebInterface(WebView view, CefJavaManager manager) {
        mWebView = view;
        mJavaManager = manager;
    }

    /**
     * Example: the text a"b becomes the JSON literal "a\"b" inside the call.
     */
    public void emitToWeb(String data) {
        mJavaManager.getInstance().runOnUiThread(() ->
                mWebView.evaluateJavascript(String.format("window.Cef._broadcastData(%s)",
                        gson.toJson(gson.toJsonTree(data))), null));
    }

    public void authWebSocket(String token) {
        // The token is passed as an escaped JSON string literal
        mJavaManager.getInstance().runOnUiThread(() -> mWebView.evaluateJavascript(
                String.format("window.CefWebSocket._authWebSocket(%s)", gson.toJson(token)), null));
    }

    public void connectWebSocket(String wsServer) {
        String url = String.format("wss://%s", wsServer);
        // The URL is passed as an escaped JSON string literal
        mJavaManager.getInstance().runOnUiThread(() -> mWebView.evaluateJavascript(
                String.format("window.CefWebSocket._setWebSocketHost(%s)", gson.toJson(url)), null));
    }

    @JavascriptInterface
    public void setWebSocketConnected(boolean connected) {
        mJavaManager.setWebSocketConnected(connected);
    }

    @JavascriptInterface
    public void emit(String data) {
        mJavaManager.emitToClient(data);
    }

    @JavascriptInterface
    public void showBrowserView() {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.showBrowserView());
    }

    @JavascriptInterface
    public void hideBrowserView() {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.hideBrowserView());
    }

    @JavascriptInterface
    public void setBrowserUrl(String url) {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.setBrowserUrl(url));
    }

    @JavascriptInterface
    public void changeBrowserFocus(boolean isFocus) {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.changeBrowserFocus(isFocus));
    }

    @JavascriptInterface
    public void setDualTouchMode(boolean dualTouchMode) {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.setDualTouchMode(dualTouchMode));
    }

    @JavascriptInterface
    public void syncInteractiveZones(String zonesJson) {
        mJavaManager.getInstance().runOnUiThread(() -> mJavaManager.syncInteractiveZones(zonesJson));
    }

    @JavascriptInterface
    public void logAnalyticsEvent(String eventName) {
        AnalyticsManager.INSTANCE.logCampaignEvent(mJavaManager.getInstance(), eventName);
    }

    /**
     * Returns true on the first call only and false after that; initBrowser creates a new instance
     * for each browser.
     */
    @JavascriptInterface
    public boolean shouldLogWebResolution() {
        if (mWebResolutionLogged) {
            return false;
        }
        mWebResolutionLogged = true;
        return true;
    }

}
