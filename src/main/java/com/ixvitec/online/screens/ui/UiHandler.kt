/*
 * Routes three bridge action names to handlers. A route change updates UiManager's current route,
 * an open-URL request launches a view intent, and a modal reply becomes a ModalResponse dispatched
 * through UiManager. Each handler reads its inputs by position from the JSON argument array.
 */
package com.ixvitec.online.screens.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalResponse
import com.ixvitec.online.network.ApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UiHandler(
    context: Context,
    activity: ScreenHost,
    api: ApiService,
    scope: CoroutineScope,
    json: Json
) : Screen(context, activity, api, scope, json) {

    /**
     * Runs the matching handler first, then returns true. Any other action name returns false and
     * runs nothing.
     */
    override fun handle(action: String, args: JsonArray): Boolean {
        return when (action) {
            "Client:RouteChange" -> {
                handleRouteChange(args)
                true
            }
            "Global:OpenUrl" -> {
                handleOpenUrl(args)
                true
            }
            "Modal:Response" -> {
                handleModalResponse(args)
                true
            }
            else -> false
        }
    }

    private fun handleModalResponse(args: JsonArray) {
        try {
            // With no arguments there is no button id, so nothing is dispatched.
            if (args.isEmpty()) {
                Log.w(TAG, "Modal:Response received with no arguments")
                return
            }

            // Get buttonId as JsonElement to preserve type information
            val buttonId = args[0]
            
            // Extract the input values or create empty object
            val values = if (args.size > 1) {
                // If the second argument is not a JSON object, such as a string or an array,
                // jsonObject throws. runCatching then substitutes an empty object, so the button
                // press is still dispatched.
                runCatching { args[1].jsonObject }.getOrElse { JsonObject(emptyMap()) }
            } else {
                JsonObject(emptyMap())
            }

            Log.d(TAG, "Received Modal:Response - buttonId: $buttonId")

            UiManager.dispatchModalResponse(
                ModalResponse(
                    buttonId,
                    values
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse Modal:Response", e)
        }
    }

    private fun handleRouteChange(args: JsonArray) {
        // A missing first argument or a JSON null leaves the current route unchanged.
        args.getOrNull(0)?.jsonPrimitive?.contentOrNull?.let { route ->
            UiManager.setCurrentRoute(route)
            Log.d(TAG, "Route changed to: $route")
        }
    }

    private fun handleOpenUrl(args: JsonArray) {
        val url = args.getOrNull(0)?.jsonPrimitive?.contentOrNull
        // This rejects whitespace-only strings as well as missing or null values.
        if (url.isNullOrBlank()) {
            Log.w(TAG, "Global:OpenUrl received with empty url")
            return
        }

        try {
            // If no app can handle the URI, startActivity throws ActivityNotFoundException. It is
            // caught and logged so it does not propagate to the bridge.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open url: $url", e)
        }
    }

    companion object {
        private const val TAG = "UiHandler"
    }
}
