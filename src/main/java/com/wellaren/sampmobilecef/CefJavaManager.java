/*
 * Manages the lifetime of an embedded WebView inside a container layout added to a root
 * FrameLayout. initBrowser builds the container and WebView, configures settings and clients and
 * loads a start URL, and destroyBrowser tears all of it down. Commands from the native side are
 * refused with a log line unless isBrowserCreated holds, and most are forwarded to CefWebInterface
 * or the container. Page-load completion reconnects the remembered WebSocket host and injects an
 * asset script, while attach, pause and resume callbacks use the saved start URL and visibility
 * flags to rebuild a lost WebView. setClientManager must run first, because logging goes through
 * it.
 */
package com.wellaren.sampmobilecef;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixvitec.online.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CefJavaManager {

    private final FrameLayout mRootView;
    private final Activity mInstance;

    private CefFrameLayout mView;
    private WebView mWebView;
    private CefClientManager mClientManager;
    private CefWebInterface mWebViewInterface;
    private CefWebViewClient mWebViewClient;

    public final String JAVA_LOG_PREFIX = "Java";
    /**
     * Last host passed to connectWebSocket, replayed after each page load so a reloaded page
     * reconnects; null until the first connect.
     */
    private String mCurrentWebSocketHost = null;
    /**
     * Start URL of the latest initBrowser. It survives destroyBrowser and is used by show, attach
     * and resume to rebuild a lost browser; null means the browser was never initialized.
     */
    private String mInitialUrl = null;
    /**
     * Whether the container was showing at the last pause or hide; decides whether a rebuilt
     * browser is shown again on resume or reattach.
     */
    private boolean mWasVisibleBeforePause = false;
    /**
     * Set false by onViewDetached; while it is false, isWebViewValid reports false.
     */
    private boolean mViewAttached = true;
    private boolean mWasVisibleBeforeAnyHide = false;
    /**
     * Lets onPageLoadFinished do its work once per load; reset whenever a new URL is loaded.
     */
    private boolean mIsPageLoaded = false;
    /**
     * True only while createView runs inside initBrowser, so onViewAttached cannot start a nested
     * rebuild.
     */
    private boolean mInitializingBrowser = false;

    public CefJavaManager(FrameLayout rootView, Activity instance) {
        mRootView = rootView;
        mInstance = instance;
    }

    /**
     * Adds a new hidden container to the root view, then creates a transparent full-size WebView
     * inside it. If creating the WebView throws, the container is removed and mView becomes null,
     * which initBrowser checks. Requires mClientManager to be set, since both log calls use it.
     */
    private void createView() {
        mView = new CefFrameLayout(mInstance);
        mView.setJavaManager(this);
        mRootView.addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts GONE; only showBrowserView makes it visible.
        mView.setVisibility(View.GONE);
        mViewAttached = true;
        try {
            mWebView = new WebView(mInstance);
            mWebView.setId(R.id.webview);
            mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mView.addView(mWebView);
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            mClientManager.printLog(JAVA_LOG_PREFIX, "ERROR: Failed to create WebView programmatically: " + message);
            destroyView();
        }
        mClientManager.printLog(JAVA_LOG_PREFIX, String.format("The browser view has been created (view: %s)", mInstance.getResources().getResourceName(mRootView.getId())));
    }

    /**
     * Removes the container from whatever parent holds it and drops the reference; mWebView is
     * left as it is.
     */
    private void destroyView() {
        if (mView != null && mView.getParent() != null)
            ((ViewManager)mView.getParent()).removeView(mView);
        mView = null;
    }

    public void showBrowserView() {
        // Set before any check, so wasVisibleBeforeHide reports true even when showing fails.
        mWasVisibleBeforeAnyHide = true;
        // A missing or unusable WebView is rebuilt from the saved start URL; without one there is
        // nothing to show.
        if (mWebView == null || mView == null || !isWebViewValid()) {
            if (mInitialUrl != null) {
                initBrowser(mInitialUrl);
                if (mView == null || mWebView == null) return;
            } else {
                mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to show browser. The browser has not been initialized");
                return;
            }
        }
        // Also fails when the current URL is null or about:blank, as it is after destroyBrowser.
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to show browser. The browser has not been initialized");
            return;
        }
        mView.setVisibility(View.VISIBLE);
        mWasVisibleBeforePause = true;
        if (mWebView != null) {
            try {
                mWebView.setVisibility(View.VISIBLE);
                if (isWebViewValid()) {
                    // Resumes the WebView that hideBrowserView or onPause paused.
                    mWebView.onResume();
                }
            } catch (Exception e) {
                // If showing throws, the browser is rebuilt and both views are forced visible.
                if (mInitialUrl != null) {
                    initBrowser(mInitialUrl);
                    if (mView != null) mView.setVisibility(View.VISIBLE);
                    if (mWebView != null) mWebView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideBrowserView() {
        if (mView != null) {
            // Flags are set only when the container was really visible, so hiding an already
            // hidden browser keeps the earlier state.
            if (mView.getVisibility() == View.VISIBLE) {
                mWasVisibleBeforePause = true;
                mWasVisibleBeforeAnyHide = true;
            }
            mView.setVisibility(View.GONE);
            if (mWebView != null) {
                try {
                    if (isWebViewValid()) {
                        mWebView.onPause();
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Replaces any current browser with a new one loading startUrl. A working browser goes through
     * destroyBrowser; a WebView that does not count as created is closed and destroyed directly.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initBrowser(String startUrl) {
        if (isBrowserCreated()) {
            destroyBrowser();
        } else if (mWebView != null) {
            // An invalid browser (detached or blank) is released too, so views are not stacked.
            if (mWebViewClient != null) mWebViewClient.close();
            mWebView.destroy();
            mWebView = null;
            destroyView();
        }
        // Saved before creation, so later rebuilds can use it even if this attempt fails.
        mInitialUrl = startUrl;
        mIsPageLoaded = false;
        mInitializingBrowser = true;
        try {
            createView();
        } finally {
            mInitializingBrowser = false;
        }
        if (mView == null || mWebView == null) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "ERROR: Failed to create browser view");
            return;
        }
        final CefFrameLayout view = mView;
        // Posted because a view reports hardware acceleration only once it is attached to its
        // window.
        view.post(() -> {
            if (!view.isHardwareAccelerated()) {
                mClientManager.printLog(JAVA_LOG_PREFIX, "Hardware acceleration is not enabled in the application, be sure to enable it to speed up WebView. Docs: https://developer.android.com/topic/performance/hardware-accel");
            }
        });
        // A new client for each browser; it holds an archive handler that teardown closes.
        mWebViewClient = new CefWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new CefWebChromeClient(this));
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Pages are never taken from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);
        mWebViewInterface = new CefWebInterface(mWebView, this);
        // The page reaches the annotated methods of CefWebInterface through the global object
        // CefClient.
        mWebView.addJavascriptInterface(mWebViewInterface, "CefClient");

        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(startUrl);
        mClientManager.printLog(JAVA_LOG_PREFIX, String.format("The browser was initialized (URL: %s)", startUrl));
    }

    public void destroyBrowser() {
        // Returns at once unless the browser is created, so an invalid WebView is released by
        // initBrowser instead.
        if (!isBrowserCreated()) return;

        hideBrowserView();
        // A destroyed browser is not shown again when the activity resumes.
        mWasVisibleBeforePause = false;
        // Browsing data is cleared and about:blank loaded before the WebView is paused, detached
        // from its parent and destroyed.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearMatches();
        mWebView.clearSslPreferences();
        mWebView.loadUrl("about:blank");
        mWebView.onPause();
        mWebView.removeAllViews();
        if (mWebView.getParent() != null) {
            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
        }
        // Closing the client releases its archive handler.
        if (mWebViewClient != null) {
            mWebViewClient.close();
            mWebViewClient = null;
        }
        mWebView.destroy();
        mWebView = null;
        mWebViewInterface = null;
        mIsPageLoaded = false;
        // Zones are cleared before destroyView drops the container reference.
        if (mView != null) {
            mView.clearZones();
        }
        destroyView();
        mClientManager.printLog(JAVA_LOG_PREFIX, "The browser was destroyed");
    }

    public void setBrowserUrl(String url) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to change the browser address. The browser has not been initialized");
            return;
        }
        mWebView.setVisibility(View.INVISIBLE); // Hide before load
        // Reset so onPageLoadFinished runs again for the new page; CefWebViewClient makes the
        // WebView visible when that page finishes.
        mIsPageLoaded = false;
        mWebView.loadUrl(url);
        mClientManager.printLog(JAVA_LOG_PREFIX, String.format("The URL address of the browser has been changed (new URL: %s)", url));
    }

    public void changeBrowserFocus(boolean isFocus) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to change the focus state. Browser has not been initialised");
            return;
        }
        mView.setExclusiveWebView(isFocus);
    }

    public void setDualTouchMode(boolean dualTouchMode) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to change the dual touch mode. Browser has not been initialised");
            return;
        }
        mView.setDualTouchMode(dualTouchMode);
    }

    public void setWebSocketConnected(boolean connected) {
        mClientManager.setWebSocketConnected(connected);
    }

    public void emitToClient(String data) {
        mClientManager.emitToClient(data);
    }

    public void emitToWeb(String data) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to emit event to WebView. Browser has not been initialised");
            return;
        }
        // CefWebInterface runs this on the UI thread.
        mWebViewInterface.emitToWeb(data);
    }

    public void authWebSocket(String token) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to auth WebSocket. Browser has not been initialised");
            return;
        }
        mWebViewInterface.authWebSocket(token);
    }

    public void connectWebSocket(String wsServer) {
        if (!isBrowserCreated()) {
            mClientManager.printLog(JAVA_LOG_PREFIX, "Unable to connect WebSocket. Browser has not been initialised");
            return;
        }
        // Stored before sending so a later page load can repeat the connection.
        mCurrentWebSocketHost = wsServer;
        mWebViewInterface.connectWebSocket(wsServer);
    }

    /**
     * Called by CefWebViewClient for every finished page. The flag lets only the first call per
     * load do any work, until initBrowser or setBrowserUrl resets it.
     */
    public void onPageLoadFinished() {
        if (mIsPageLoaded) return;
        mIsPageLoaded = true;

        if (mCurrentWebSocketHost != null) {
            mWebViewInterface.connectWebSocket(mCurrentWebSocketHost);
        }

        mWebView.addJavascriptInterface(mWebViewInterface, "CefClient");

        // The zone script runs 200 ms later, and only if the browser is still created by then.
        mWebView.postDelayed(this::injectSyncZonesScript, 200);
    }


    /**
     * Reads the asset line by line, joins the lines with newlines and runs the whole text in the
     * page; a read error is logged and the script is skipped.
     */
    private void injectSyncZonesScript() {
        if (!isBrowserCreated()) return;

        try {
            InputStream is = mInstance.getAssets().open("cef/sync-zones.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder script = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                script.append(line).append("\n");
            }
            reader.close();
            is.close();
            mWebView.evaluateJavascript(script.toString(), null);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error loading sync-zones.js", e);
        }
    }

    public void syncInteractiveZones(String zonesJson) {
        // Unlike most commands, this needs only the container, not a created browser.
        if (mView != null) {
            mView.syncInteractiveZones(zonesJson);
        }
    }

    public void setClientManager(CefClientManager manager) {
        // A null manager is logged and ignored, and any earlier manager is kept.
        if (manager == null) {
            Log.e(getClass().getSimpleName(), "Failed to set up client manager");
            return;
        }
        mClientManager = manager;
        manager.printLog(JAVA_LOG_PREFIX, "Client manager has been set up");
    }

    public Activity getInstance() {
        return mInstance;
    }

    public CefClientManager getClientManager() { return mClientManager; }

    public boolean isShow() {
        // Reflects the container, not the WebView: after setBrowserUrl this can be true while the
        // WebView is INVISIBLE.
        return mView != null && mView.getVisibility() == View.VISIBLE;
    }


    public boolean wasVisibleBeforeHide() {
        return mWasVisibleBeforeAnyHide;
    }


    /**
     * After this call, pause and resume will not show the browser again on their own.
     */
    public void clearVisibilityState() {
        mWasVisibleBeforeAnyHide = false;
        mWasVisibleBeforePause = false;
    }


    /**
     * True only for a valid WebView with its interface set, a URL other than null or about:blank,
     * and JavaScript enabled; any exception counts as not created.
     */
    private boolean isBrowserCreated() {
        if (mWebView == null || mWebViewInterface == null) {
            return false;
        }
        try {
            if (!isWebViewValid()) {
                return false;
            }
            String currentUrl = mWebView.getUrl();
            if (currentUrl == null || currentUrl.equals("about:blank")) {
                return false;
            }
            if (!mWebView.getSettings().getJavaScriptEnabled()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the attach flag, that the WebView has a parent and that it has settings. getUrl is
     * called only as a probe, so an exception from it marks the WebView unusable.
     */
    private boolean isWebViewValid() {
        if (mWebView == null) return false;
        if (!mViewAttached) return false;
        try {
            if (mWebView.getParent() == null) return false;
            WebSettings settings = mWebView.getSettings();
            if (settings == null) return false;
            mWebView.getUrl();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Rebuilds and reshows a lost WebView when the view is attached again, but only if the browser
     * was showing before or its container is visible. Skipped during initBrowser and before any
     * start URL exists.
     */
    public void onViewAttached() {
        mViewAttached = true;
        if (mInitializingBrowser || mInitialUrl == null) {
            return;
        }
        if (mWebView == null || !isWebViewValid()) {
            if (mWasVisibleBeforePause || mView != null && mView.getVisibility() == View.VISIBLE) {
                initBrowser(mInitialUrl);
                showBrowserView();
            }
        }
    }


    public void onViewDetached() {
        // While detached, isWebViewValid fails, so show, attach and resume treat the WebView as
        // unusable.
        mViewAttached = false;
        if (mWebView != null) {
            try {
                mWebView.onPause();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Saves whether the container was visible, which onResume then reads. Skipped when the WebView
     * is already unusable, so the old flag stays.
     */
    public void onPause() {
        if (mWebView != null && isWebViewValid()) {
            try {
                mWasVisibleBeforePause = mView != null && mView.getVisibility() == View.VISIBLE;
                mWebView.onPause();
            } catch (Exception ignored) {}
        }
    }


    public void onResume() {
        // With a start URL and an unusable WebView, the browser is rebuilt when it was visible or
        // a container exists, and shown again only if it was visible.
        if (mInitialUrl != null && (mWebView == null || !isWebViewValid())) {
            if (mWasVisibleBeforePause || mView != null) {
                initBrowser(mInitialUrl);
                if (mWasVisibleBeforePause) {
                    showBrowserView();
                }
            }
            return;
        }
        // No start URL and no usable WebView, so there is nothing to resume.
        if (mWebView == null || !isWebViewValid()) {
            return;
        }
        try {
            mWebView.onResume();
            // Restores container visibility lost while the activity was paused.
            if (mWasVisibleBeforePause && mView != null && mView.getVisibility() != View.VISIBLE) {
                mView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            if (mInitialUrl != null) {
                // Read before initBrowser, whose destroyBrowser clears it.
                boolean wasVisible = mWasVisibleBeforePause;
                initBrowser(mInitialUrl);
                if (wasVisible) {
                    showBrowserView();
                }
            }
        }
    }
}
