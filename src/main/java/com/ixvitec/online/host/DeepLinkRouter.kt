package com.ixvitec.online.host

import android.content.Context
import android.content.Intent
import android.util.Log
import com.ixvitec.online.auth.DiscordAuth
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.download.GameFilesUtils
import com.ixvitec.online.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Handles incoming deep links by delegating to the appropriate handler.
 * Currently supports: OAuth callbacks (Discord) and game cache clearing.
 */
class DeepLinkRouter(
    private val context: Context,
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "DeepLinkRouter"
    }

    /**
     * Routes the given intent to the appropriate deep link handler.
     */
    fun handle(intent: Intent) {
        // Discord OAuth callbacks are tried first; once that handler claims the intent, cache
        // clearing is never checked.
        if (DiscordAuth.handleDeepLink(intent, api)) return
        handleCacheClear(intent)
    }

    private fun handleCacheClear(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        if (uri.scheme != "ixvitec-launcher" || uri.host != "cache" || uri.path != "/clear") return false

        Log.d(TAG, "Cache clear deep link received")
        scope.launch {
            // Wait until the UI has a route before showing the confirmation
            UiManager.currentRoute.first { it != null }
            GameFilesUtils.confirmAndClearGameFiles(context)
        }
        // True means the link was accepted; the clear itself runs later and may still wait for a
        // route.
        return true
    }
}
