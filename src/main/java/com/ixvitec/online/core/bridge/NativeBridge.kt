/*
 * Connects WebView JavaScript and Kotlin in both directions. attach registers an AndroidBridge
 * object whose postMessage parses the JSON payload into an array and passes it to onMessage. send
 * turns its arguments into a JSON array and calls window.receiveFromNative on the UI thread.
 * Failures in either direction are logged and never thrown to the caller.
 */
package com.ixvitec.online.core.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Handles bidirectional communication between Kotlin and the WebView via the JS bridge.
 */
class NativeBridge(
    private val webView: WebView,
    private val json: Json,
    private val runOnUiThread: (Runnable) -> Unit,
    private val onMessage: (action: String, args: JsonArray) -> Boolean
) {
    companion object {
        private const val INTERFACE_NAME = "AndroidBridge"
        private const val TAG = "NativeBridge"
    }

    fun attach() {
        // The injected object becomes visible to page script only after the next page load, so
        // call this before loading content.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(action: String, jsonPayload: String) {
                handleIncoming(action, jsonPayload)
            }
        }, INTERFACE_NAME)
    }

    fun send(action: String, vararg args: Any?) {
        try {
            val jsonArray = JsonArray(
                args.map { arg ->
                    when (arg) {
                        null -> JsonNull
                        is JsonElement -> arg
                        is String -> JsonPrimitive(arg)
                        is Number -> JsonPrimitive(arg)
                        is Boolean -> JsonPrimitive(arg)
                        else -> {
                            Log.w(TAG, "Unserialized object passed to bridge: ${arg::class.simpleName}")
                            // Any other type is sent as its toString() text.
                            JsonPrimitive(arg.toString())
                        }
                    }
                }
            )
            val actionJson = json.encodeToString(action)
            // The array is encoded twice, so JavaScript gets a string literal to parse. For
            // example, send("x", 1, "a") runs receiveFromNative("x", "[1,\"a\"]").
            val argsJson = json.encodeToString(json.encodeToString(jsonArray))
            val script = "javascript:window.receiveFromNative($actionJson, $argsJson)"
            // evaluateJavascript must run on the UI thread, and its result is ignored.
            runOnUiThread(Runnable {
                webView.evaluateJavascript(script) { }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error sending to WebView: $action", e)
        }
    }

    private fun handleIncoming(action: String, jsonPayload: String) {
        Log.d(TAG, "Handling action: $action")
        try {
            // A non-array payload such as "5" becomes [5]. Malformed JSON throws here, is logged
            // below, and onMessage is never called.
            val parsed = json.parseToJsonElement(jsonPayload).let { element ->
                if (element is JsonArray) element else JsonArray(listOf(element))
            }

            // A false return means no handler claimed the action.
            if (!onMessage(action, parsed)) {
                Log.w(TAG, "Unknown action: $action")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling action: $action", e)
        }
    }
}
