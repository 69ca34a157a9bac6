package com.ixvitec.online.robohost

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView, keeping every script the app evaluates, not only the last; like the
 * launcher page, it answers each route it is sent with Client:RouteChange.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        listener?.invoke(script)
        val message = LauncherHost.parse(script) ?: return
        if (message.action == "Global:SetRoute") {
            val bridge = getJavascriptInterface("AndroidBridge")
            bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java)
                .apply { isAccessible = true }
                .invoke(bridge, "Client:RouteChange", message.args.toString())
        }
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        @Volatile var listener: ((String) -> Unit)? = null
    }
}
