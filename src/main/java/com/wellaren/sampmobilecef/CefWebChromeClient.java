/*
 * Forwards each page console message to the client manager log under the WebView tag, formatted
 * with its level, line, text and source, then returns the default handling's result.
 */
package com.wellaren.sampmobilecef;

import android.annotation.SuppressLint;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class CefWebChromeClient extends WebChromeClient {

    /**
     * The manager whose client manager receives the log lines.
     */
    CefJavaManager mJavaManager;

    public CefWebChromeClient(CefJavaManager javaManager) {
        mJavaManager = javaManager;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        mJavaManager.getClientManager().printLog("WebView", String.format(
                "[%s:CONSOLE(%d)] \"%s\", source: %s (%d)",
                consoleMessage.messageLevel().name(),
                consoleMessage.lineNumber(), consoleMessage.message(),
                consoleMessage.sourceId(), consoleMessage.lineNumber()
        ));
        return super.onConsoleMessage(consoleMessage);
    }
}
