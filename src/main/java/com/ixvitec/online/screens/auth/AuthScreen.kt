/*
 * Runs the sign-in screen: an "Auth:ClickMethod" action picks a guest, Google, Telegram or Discord
 * flow, and isAuthInProgress blocks a second click while one is in progress. Flows that succeed
 * reach completeAuth, which syncs the push token, starts file verification, loads player data and
 * moves to the home route only when that data has loaded. Player data comes from four parallel
 * requests. startBackgroundPrefetch can start them early, and fetchAndSendAllPlayerData uses that
 * result once and pushes it into the UI store. Account conflicts from Google or Telegram open a
 * confirmation modal, and a confirmed conflict is retried as a separate new account.
 */
package com.ixvitec.online.screens.auth

import android.content.Context
import android.util.Log
import com.ixvitec.online.auth.DiscordAuth
import com.ixvitec.online.auth.GoogleAuth
import com.ixvitec.online.auth.TelegramAuth
import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.network.AccountConflictException
import com.ixvitec.online.network.ApiService
import com.ixvitec.online.network.models.CharactersResponse
import com.ixvitec.online.network.models.TelegramCheckResponse
import com.ixvitec.online.push.FcmTokenManager
import com.ixvitec.online.screens.graphics.GraphicPresetsGate
import com.ixvitec.online.store.LauncherStoreUpdate
import com.ixvitec.online.store.UiCharacter
import com.ixvitec.online.store.UiServer
import com.ixvitec.online.store.toUiCharacters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles authentication screen actions:
 * - Auth:ClickMethod
 */
class AuthScreen(
    context: Context,
    activity: ScreenHost,
    api: ApiService,
    scope: CoroutineScope,
    json: Json,
    private val onStartFileVerification: () -> Unit,
) : Screen(context, activity, api, scope, json) {

    /** Prevents multiple simultaneous sign-in attempts. */
    internal var isAuthInProgress = false
    /**
     * Holds the Telegram token and the conflict message. pollTelegramAuth sets it, and
     * authenticateTelegram reads it only after the first loader has returned, so the confirmation
     * modal opens after that loader has ended.
     */
    private var pendingTelegramConflict: Pair<String, String>? = null
    /**
     * Holds the running or finished prefetch. fetchAndSendAllPlayerData takes it once and then
     * clears it, so any later call fetches fresh data.
     */
    private var prefetchDeferred: Deferred<Result<PlayerData>>? = null

    /**
     * Starts pre-fetching server/profile data in the background so it's ready
     * immediately after login.
     */
    fun startBackgroundPrefetch() {
        // Runs in the screen's scope, apart from any sign-in flow. A second call replaces the
        // stored deferred and does not cancel the earlier one.
        prefetchDeferred = scope.async { fetchAllPlayerData() }
    }

    /**
     * Returns true only for actions this screen consumes; any other action is reported as not
     * handled.
     */
    override fun handle(action: String, args: JsonArray): Boolean {
        return when (action) {
            "Auth:ClickMethod" -> {
                handleClickMethod(args)
                true
            }
            else -> false
        }
    }

    // =========================================================================
    // Action handlers
    // =========================================================================

    private fun handleClickMethod(array: JsonArray) {
        // The method name is the first argument. A missing element or a JSON null gives null,
        // which shows a toast and starts nothing.
        val method = array.getOrNull(0)?.jsonPrimitive?.contentOrNull
        if (method == null) {
            Log.e(TAG, "[Auth:ClickMethod] Missing method arg")
            showError("Сталася помилка, обрано невідомий спосіб авторизації!")
            return
        }
        Log.d(TAG, "[Auth:ClickMethod] Selected auth method: $method")

        // The flag is set before the coroutine launches, so a quick second click is dropped even
        // if the first flow has not started yet.
        if (isAuthInProgress) return
        isAuthInProgress = true

        // ClickAuthMethod receives this screen and performs the dispatch for the chosen method.
        scope.launch { ClickAuthMethod(method, this@AuthScreen).execute() }
    }

    // =========================================================================
    // Auth methods
    // =========================================================================

    internal suspend fun authenticateGuest() {
        UiManager.withScreenLoader(AUTH_LOADING_TEXT) {
            // Leaving the loader block early on failure skips completeAuth and still closes the
            // loader.
            api.authGuest().onFailure { showError(it.message); return@withScreenLoader }
            completeAuth()
        }
    }

    internal suspend fun authenticateGoogle() {
        // Getting the ID token shows no loader here, and any failure becomes an error toast.
        GoogleAuth.requestToken(context)
            .onSuccess { idToken -> submitGoogleAuth(idToken, confirmNewAccount = false) }
            .onFailure { showError(it.message) }
    }

    private suspend fun submitGoogleAuth(idToken: String, confirmNewAccount: Boolean) {
        // The loader block returns the error instead of handling it, so the conflict modal opens
        // only after the loader has closed. On success, auth completes inside the loader and the
        // block yields null.
        val error = UiManager.withScreenLoader(AUTH_LOADING_TEXT) {
            api.authGoogle(idToken, confirmNewAccount).fold(
                onSuccess = {
                    completeAuth()
                    null
                },
                onFailure = { it },
            )
        }

        when {
            error == null -> Unit
            // Only the first conflict asks the user. The retry passes confirmNewAccount = true, so
            // a second conflict falls to the else branch as an error, and the recursion goes at
            // most one level deep.
            error is AccountConflictException && !confirmNewAccount -> {
                if (confirmCreateSeparateAccount(error.message)) {
                    submitGoogleAuth(idToken, confirmNewAccount = true)
                }
            }
            else -> showError(error.message)
        }
    }

    internal suspend fun authenticateTelegram() {
        val token = TelegramAuth(context, api).requestToken(
            loaderMessage = TELEGRAM_INIT_LOADING_TEXT,
        )
            .getOrElse { err ->
                showError(err.message)
                return
            }

        // Cleared before polling so that a conflict left over from an earlier attempt cannot open
        // the modal.
        pendingTelegramConflict = null

        UiManager.withScreenLoader(TELEGRAM_LOADING_TEXT) {
            // Polling runs through AuthTelegramPoll with the token. A conflict found by
            // pollTelegramAuth is only stored in pendingTelegramConflict at this point.
            AuthTelegramPoll(this@AuthScreen, token).execute()
        }

        val conflict = pendingTelegramConflict ?: return
        pendingTelegramConflict = null

        // Declining the modal ends the flow with no further request.
        if (!confirmCreateSeparateAccount(conflict.second)) return

        UiManager.withScreenLoader(TELEGRAM_LOADING_TEXT) {
            // The stored pair of token and conflict message goes to AuthTelegramCheck under a new
            // loader.
            AuthTelegramCheck(this@AuthScreen, conflict).execute()
        }
    }

    /**
     * Discord OAuth flow: request the authorize URL, open it in the browser,
     * wait for the result, then complete sign-in.
     */
    internal suspend fun authenticateDiscord() {
        // Only the init request shows a loader; the browser step and the wait that follow run
        // without one.
        val initResult = UiManager.withScreenLoader(DISCORD_INIT_LOADING_TEXT) {
            api.authDiscordInit()
        }

        val initData = initResult.getOrElse { err ->
            showError(err.message)
            return
        }

        val browserError = DiscordAuth.openBrowser(context, initData.authorize_url).exceptionOrNull()
        if (browserError != null) {
            showError(browserError.message)
            return
        }

        // Only a failure from the wait matters here, and its success value is discarded.
        DiscordAuth.awaitResult().getOrElse { err ->
            showError(err.message)
            return
        }

        UiManager.withScreenLoader(AUTH_LOADING_TEXT) {
            AuthDiscordCompletion(this@AuthScreen).execute()
        }
    }

    internal suspend fun pollTelegramAuth(token: String): Boolean {
        // Waits before each request, so the first check comes 2 s after start. With 60 attempts at
        // 2 s each, giving up takes about 120 s plus request time.
        repeat(TELEGRAM_POLL_MAX_ATTEMPTS) { attempt ->
            delay(TELEGRAM_POLL_INTERVAL_MS)

            val checkResult = api.authTelegramCheck(token)

            // Any failed check ends polling at once. A conflict is stored rather than shown,
            // because the Telegram loader is still open at this point.
            val check = checkResult.getOrElse { err ->
                if (err is AccountConflictException) {
                    pendingTelegramConflict = Pair(token, err.message.orEmpty())
                } else {
                    showError(err.message)
                }
                return false
            }

            Log.d(TAG, "Telegram poll attempt=${attempt + 1} status=${check.status}")

            // Every status other than "completed" keeps the loop polling.
            when (check.status) {
                "completed" -> return finishTelegram(check)
            }
        }

        showError("Час очікування підтвердження Telegram вийшов.")
        return false
    }

    internal fun finishTelegram(response: TelegramCheckResponse): Boolean {
        val accessToken = response.access_token
        // If the access token is missing, nothing is saved and the poll reports failure.
        if (accessToken == null) {
            showError("Помилка серверу: не отримано токен")
            return false
        }

        // A missing refresh token is saved as "" and a missing account id as -1.
        api.saveAuthTokens(
            accessToken = accessToken,
            refreshToken = response.refresh_token ?: "",
            accountId = response.account_id ?: -1,
            isNew = response.is_new,
        )
        return true
    }

    private suspend fun confirmCreateSeparateAccount(message: String?): Boolean {
        // A null or blank message is replaced with the default text.
        val safeMessage = message.orEmpty().ifBlank { "На цьому пристрої вже є інший акаунт." }
        val response = UiManager.showModalAndWait(
            ModalPayload(
                title = "Інший акаунт на пристрої",
                blocks = listOf(
                    TextBlock(
                        value = "$safeMessage\n\nСтворити окремий новий акаунт для цього способу входу?",
                    ),
                ),
                buttons = listOf(
                    ModalButton(id = 1, color = "primary", children = "Створити новий"),
                    ModalButton(id = 0, color = "default", children = "Скасувати"),
                ),
            ),
        )
        // The id is compared as text with quotes trimmed, so 1 confirms whether it is rendered as
        // 1 or "1". A dismissed modal (null) or any other id counts as cancel.
        return response?.buttonId?.toString()?.trim('"') == "1"
    }

    // =========================================================================
    // Shared post-auth step
    // =========================================================================

    internal suspend fun completeAuth() {
        // File verification starts before player data loads. Graphics sync and navigation happen
        // only after the data has been sent; on failure the user stays on this screen with a
        // toast.
        FcmTokenManager.syncCurrentToken(context)
        onStartFileVerification()
        if (!fetchAndSendAllPlayerData()) return
        GraphicPresetsGate.syncRecommendation(context)
        UiManager.navigateTo(ROUTE_HOME)
    }

    suspend fun fetchAndSendAllPlayerData(): Boolean {
        val result = try {
            // If a prefetch exists, it is awaited even when it has failed, and its failure is
            // returned without a new fetch. The finally clears it even if await throws, such as on
            // cancellation.
            prefetchDeferred?.await() ?: fetchAllPlayerData()
        } finally {
            prefetchDeferred = null
        }

        result.onFailure { error ->
            Log.e(TAG, "Failed to fetch required player data", error)
            UiManager.showToast(
                error.message ?: "Не вдалося завантажити персонажів. Спробуйте ще раз.",
                type = "error",
            )
            return false
        }

        val data = result.getOrThrow()
        // Three store updates go out in a fixed order: launcher fields, then characters, then
        // servers.
        send("Global:SetStore", "launcher", json.encodeToJsonElement(
            LauncherStoreUpdate.serializer(), data.launcherUpdate))
        send("Global:SetStore", "launcher/setCharacters", json.encodeToJsonElement(
            ListSerializer(UiCharacter.serializer()), data.characters))
        send("Global:SetStore", "launcher/setServers", json.encodeToJsonElement(
            ListSerializer(UiServer.serializer()), data.servers))
        return true
    }

    /**
     * The four requests run in parallel. Only a characters failure fails the whole result. Failed
     * servers, login methods or user requests leave an empty server list, no login methods and a
     * null donate.
     */
    private suspend fun fetchAllPlayerData(): Result<PlayerData> = coroutineScope {
        Log.d(TAG, "Fetching all player data...")

        // These are children of coroutineScope. An exception thrown rather than returned as a
        // Result cancels the other requests and propagates out.
        val serversDeferred  = async { ServersFetch(this@AuthScreen).execute() }
        val charsDeferred    = async { CharactersFetch(this@AuthScreen).execute() }
        val methodsDeferred  = async { ConnectedMethodsFetch(this@AuthScreen).execute() }
        val meDeferred       = async { CurrentUserFetch(this@AuthScreen).execute() }

        val serversResult  = serversDeferred.await()
        val charsResult    = charsDeferred.await()
        val methodsResult  = methodsDeferred.await()
        val meResult       = meDeferred.await()

        // Failure is returned only after all four requests have finished, and only the characters
        // result can cause it.
        val charsData = charsResult.getOrElse { return@coroutineScope Result.failure(it) }
        val methods   = methodsResult.getOrNull()
        val me        = meResult.getOrNull()

        val accountId = TokenStorage.getAccountId(context)
        // A failed or null servers result gives an empty list. The image field is always left as
        // an empty string.
        val uiServers = serversResult.getOrNull()?.servers?.map { s ->
            val charCount = charsData.servers?.firstOrNull { it.server_id == s.id }
                ?.characters?.size ?: 0
            UiServer(
                id             = s.id,
                name           = s.name,
                ip             = s.ip,
                port           = s.port,
                image          = "",
                players        = s.online,
                maxPlayers     = s.max_online,
                isOnline       = s.is_online,
                wsPort         = s.ws_port,
                wsHost         = s.ws_host,
                isRecommended  = s.is_recommended,
            )
        }.orEmpty()

        val uiCharacters = charsData.toUiCharacters()
        // A null playtime counts as 0; for example, characters with 3600 s and null add up to
        // 3600.
        val totalPlayedS = uiCharacters.sumOf { it.playedTimeS ?: 0 }
        AnalyticsManager.checkPlaytimeMilestones(context, totalPlayedS)

        // The order is always google, discord, telegram, and only entries that are exactly true
        // are added. A failed methods request leaves the list empty.
        val loginMethods = buildList {
            if (methods?.google  == true) add("google")
            if (methods?.discord == true) add("discord")
            if (methods?.telegram == true) add("telegram")
        }

        // A negative stored account id, such as the -1 saved by finishTelegram, becomes null here.
        val launcherUpdate = LauncherStoreUpdate(
            accountId           = accountId.takeIf { it >= 0 },
            clientVersion       = "1.8.0-web",
            donate              = me?.donate,
            linkedSocials       = loginMethods,
        )

        Result.success(PlayerData(launcherUpdate, uiCharacters, uiServers))
    }

    /**
     * Makes up to three requests. A successful but empty character list is retried like a failure,
     * except on the last attempt, where it is returned as success with a warning.
     */
    internal suspend fun fetchCharactersWithRetry(): Result<CharactersResponse> {
        var lastError: Throwable? = null
        repeat(PLAYER_DATA_RETRY_ATTEMPTS) { attempt ->
            val result = api.getCharacters()
            if (result.isSuccess) {
                val response = result.getOrThrow()
                val characterCount = response.servers.sumOf { it.characters.size }
                if (characterCount > 0 || attempt == PLAYER_DATA_RETRY_ATTEMPTS - 1) {
                    if (characterCount == 0) {
                        Log.w(TAG, "Characters API returned an empty list after ${attempt + 1} attempts")
                    }
                    return Result.success(response)
                }
                Log.w(TAG, "Characters API returned an empty list, retrying (${attempt + 1}/$PLAYER_DATA_RETRY_ATTEMPTS)")
            }
            result.exceptionOrNull()?.let { err ->
                lastError = err
                Log.w(TAG, "Characters API failed, retrying (${attempt + 1}/$PLAYER_DATA_RETRY_ATTEMPTS)", err)
            }
            if (attempt < PLAYER_DATA_RETRY_ATTEMPTS - 1) {
                // The back-off grows linearly: 1 s after the first attempt and 2 s after the
                // second, with no wait after the last.
                delay(PLAYER_DATA_RETRY_DELAY_MS * (attempt + 1))
            }
        }
        // Returns the most recent request error, or a generic message if none was recorded.
        return Result.failure(lastError ?: Exception("Не вдалося завантажити персонажів. Спробуйте ще раз."))
    }

    /** Logs the error and shows it to the user as a toast. */
    internal fun showError(msg: String?) {
        Log.e(TAG, "Auth error: $msg")
        // A null message falls back to a generic sign-in error text.
        UiManager.showToast(
            msg ?: "Помилка авторизації. Спробуйте ще раз.",
            type = "error",
        )
    }

    companion object {
        private const val TAG = "AuthScreen"
        private const val ROUTE_HOME = "launcher/main/home"
        private const val AUTH_LOADING_TEXT = "Вхід до акаунту..."
        private const val DISCORD_INIT_LOADING_TEXT = "Підготовка авторизації Discord..."
        private const val TELEGRAM_INIT_LOADING_TEXT = "Підготовка авторизації Telegram..."
        private const val TELEGRAM_LOADING_TEXT = "Очікування підтвердження Telegram..."
        /**
         * Together with the attempt limit below, this caps Telegram polling at about two minutes.
         */
        private const val TELEGRAM_POLL_INTERVAL_MS = 2_000L
        private const val TELEGRAM_POLL_MAX_ATTEMPTS = 60
        /**
         * Used by fetchCharactersWithRetry both as the attempt count and, with the delay, to scale
         * its back-off.
         */
        private const val PLAYER_DATA_RETRY_ATTEMPTS = 3
        private const val PLAYER_DATA_RETRY_DELAY_MS = 1_000L
    }
}
