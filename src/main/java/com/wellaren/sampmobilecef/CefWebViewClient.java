/*
 * Serves the page's assets from a local archive and tells the manager when pages finish. Requests
 * for https on the ASSET_AUTHORITY host are answered by the archive path handler using the URL
 * path. Other requests, or a null answer from the handler, fall back to default loading.
 */
package com.wellaren.sampmobilecef;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvitec.online.download.CefArchiveStorage;

import java.io.IOException;

public class CefWebViewClient extends WebViewClient {

    private static final String TAG = "CefWebViewClient";
    private static final String ASSET_AUTHORITY = "ixvitec-online.cef";

    private final CefJavaManager mJavaManager;
    private final CefArchivePathHandler mArchivePathHandler;

    CefWebViewClient(CefJavaManager javaManager) {
        mJavaManager = javaManager;
        mArchivePathHandler = new CefArchivePathHandler(
                CefArchiveStorage.archiveFile(javaManager.getInstance())
        );
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = handleAssetRequest(request.getUrl());
        if (response != null) {
            return response;
        }
        return super.shouldInterceptRequest(view, request);
    }


    /**
     * Example: an https URL on that host with path /ui/app.js passes /ui/app.js to the handler,
     * while an http URL or another host returns null.
     */
    private WebResourceResponse handleAssetRequest(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme())) {
            return null;
        }
        if (!ASSET_AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        return mArchivePathHandler.handle(path);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Undoes the hiding done by setBrowserUrl and keeps the background transparent before
        // notifying the manager.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVisibility(View.VISIBLE);

        mJavaManager.onPageLoadFinished();
    }

    /**
     * Close errors are only logged, so teardown in the manager carries on.
     */
    void close() {
        try {
            mArchivePathHandler.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close CEF archive", e);
        }
    }
}
