package com.ixvitec.online.core.bridge

import android.content.Context
import com.ixvitec.online.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/**
 * Base class for a screen. Each subclass receives the bridge messages it cares
 * about, issues API calls, and pushes events back to the WebView with send().
 */
abstract class Screen(
    val context: Context,
    protected val activity: ScreenHost,
    val api: ApiService,
    protected val scope: CoroutineScope,
    protected val json: Json
) {
    /** Handle a message from the WebView. Return true if this screen owns the action. */
    abstract fun handle(action: String, args: JsonArray): Boolean

    /**
     * The spread operator passes args back as separate values. Without the *, the host would
     * receive one array argument.
     */
    protected fun send(action: String, vararg args: Any?) {
        activity.send(action, *args)
    }
}
