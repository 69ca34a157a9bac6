/*
 * Bridges an Activity and native code. The constructor calls native initJava, and the emit and
 * WebSocket calls are posted to the UI thread and forwarded to the CefJavaManager installed by
 * setJavaManager.
 */
package com.wellaren.sampmobilecef;

import android.app.Activity;
import android.util.Log;

public class CefClientManager
{
    private final String LIBRARY_VERSION = "2.0.0";
    private final Activity mInstance;
    private CefJavaManager mJavaManager;

    public CefClientManager(final Activity ctx)
    {
        mInstance = ctx;
        initJava();
    }

    public String getPackageName() {
        return mInstance.getPackageName();
    }

    /**
     * The manager is read inside the posted lambda, so setJavaManager must have supplied one
     * before the lambda runs on the UI thread.
     */
    public void emitToWeb(final String data) {
        mInstance.runOnUiThread(() -> {
            mJavaManager.emitToWeb(data);
        });
    }

    public void authWebSocket(final String token) {
        mInstance.runOnUiThread(() -> mJavaManager.authWebSocket(token));
    }

    public void connectWebSocket(final String url) {
        mInstance.runOnUiThread(() -> mJavaManager.connectWebSocket(url));
    }

    public void setJavaManager(final CefJavaManager manager)
    {
        // A null manager is logged and ignored, leaving any earlier manager in place.
        if (manager == null) {
            Log.e(getClass().getSimpleName(), "Failed to set up java manager");
            return;
        }

        mJavaManager = manager;
        printLog("Java", "Java manager has been set up");
        printLog("Java", String.format("Library version: %s", LIBRARY_VERSION));
    }

    public native void initJava();
    public native void printLog(final String scope, final String message);
    public native void emitToClient(final String data);
    public native void setWebSocketConnected(final boolean connected);
}
