/*
 * Runs a browser-based sign-in round trip through shared state in pendingCallback. A caller first
 * suspends in awaitResult, which installs a one-shot callback, then calls openBrowser with the
 * authorize URL. When the return link arrives, handleDeepLink parses its fragment, saves tokens
 * through ApiService, and completes the waiting coroutine with success or failure. If no
 * awaitResult is pending when the link arrives, tokens are still saved but nobody is notified.
 */
package com.ixvitec.online.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.ixvitec.online.network.ApiService

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object DiscordAuth {
    private const val TAG = "DiscordAuth"

    /**
     * Set only by awaitResult. It is cleared after every invocation, so one deep link completes at
     * most one waiting call.
     */
    var pendingCallback: ((Result<Unit>) -> Unit)? = null

    /**
     * Handle Discord callback deep link. Tokens are saved through the given API service.
     * Returns true if deep link was for Auth/Discord.
     *
     * Expected format:
     * ixvitec-launcher://auth/discord#access_token=...&refresh_token=...&is_new=...&account_id=...
     */
    fun handleDeepLink(intent: Intent, api: ApiService): Boolean {
        // Returns false only for links that do not match, so the caller can route them elsewhere.
        // Once matched, the result is true even when the sign-in fails.
        val uri = intent.data ?: return false
        if (uri.scheme != "ixvitec-launcher") return false
        if (uri.host != "auth" || uri.path != "/discord") return false

        // Используем fragment (после #), вместо query (после ?)
        val fragment = uri.fragment ?: run {
            Log.e(TAG, "Discord deep link: missing fragment")
            pendingCallback?.invoke(Result.failure(Exception("Помилка авторизації Discord: порожній redirect")))
            pendingCallback = null
            return true
        }

        // Парсим параметры из фрагмента
        val params = fragment.split("&").mapNotNull { part ->
            val kv = part.split("=", limit = 2)
            // The limit of 2 keeps later '=' in the value, so "a=b=c" gives a to "b=c". Parts
            // without '=' are dropped, and on duplicate keys toMap keeps the last.
            if (kv.size == 2) kv[0] to kv[1] else null
        }.toMap()

        val accessToken = params["access_token"]
        val refreshToken = params["refresh_token"]
        // A non-numeric id becomes null, which fails the check below just like a missing one.
        val accountId = params["account_id"]?.toIntOrNull()
        // A missing value means false, and "TRUE" counts as true.
        val isNew = params["is_new"]?.equals("true", ignoreCase = true) ?: false

        // Логируем только факт получения, без токенов
        Log.d(TAG, "Discord deep link received")

        if (accessToken != null && refreshToken != null && accountId != null) {
            api.saveAuthTokens(
                accessToken,
                refreshToken,
                accountId,
                isNew
            )
            pendingCallback?.invoke(Result.success(Unit))
            pendingCallback = null
        } else {
            Log.e(TAG, "Discord deep link missing required params: " +
                    "hasAccessToken=${accessToken != null}, " +
                    "hasRefreshToken=${refreshToken != null}, " +
                    "hasAccountId=${accountId != null}")
            pendingCallback?.invoke(Result.failure(Exception("Помилка авторизації Discord: невірний redirect")))
            pendingCallback = null
        }
        return true
    }

    /**
     * Open the browser to the Discord auth URL.
     */
    fun openBrowser(context: Context, authorizeUrl: String): Result<Unit> {
        Log.d(TAG, "Opening Discord OAuth")
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)).apply {
                // Needed when context is not an Activity, such as the application context, where
                // startActivity without this flag throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open browser", e)
            Result.failure(Exception("Не вдалося відкрити браузер: ${e.message}"))
        }
    }

    /**
     * Await the result of a Discord deep link callback.
     */
    suspend fun awaitResult(): Result<Unit> = suspendCancellableCoroutine { cont ->
        var done = false
        // The done flag prevents a second resume if the callback is somehow invoked twice.
        pendingCallback = { result ->
            if (!done) {
                done = true
                pendingCallback = null
                cont.resume(result)
            }
        }
        // Clears the callback so that a link arriving after cancellation does not try to resume a
        // dead continuation.
        cont.invokeOnCancellation {
            done = true
            pendingCallback = null
        }
    }
}
