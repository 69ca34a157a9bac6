package com.ixvitec.online.robohost

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, keeping every script the app evaluates, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        listener?.invoke(script)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        @Volatile var listener: ((String) -> Unit)? = null
    }
}
