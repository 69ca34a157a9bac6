/*
 * Wraps the launcher's backend calls and turns each Retrofit response into a Kotlin Result whose
 * failure message can be shown to the user. The calls cover guest, Google, Telegram and Discord
 * sign-in, linking login methods, servers and characters, push tokens, heartbeats and referral
 * codes. Sign-in calls go through NetworkModule.publicApi and the rest through launcherApi. Tokens
 * from a successful guest or Google sign-in, or tokens passed to saveAuthTokens, are stored in
 * TokenStorage and then reported to SentryContext and GpReferralManager; clearSession undoes this
 * after trying to unregister the push token. Coroutine cancellation is rethrown everywhere instead
 * of becoming a failure.
 */
package com.ixvitec.online.network

import android.content.Context
import android.util.Log
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.core.util.DeviceUtils
import com.ixvitec.online.network.models.AuthResponse
import com.ixvitec.online.network.models.CharactersResponse
import com.ixvitec.online.network.models.ConnectedMethodsResponse
import com.ixvitec.online.network.models.CreateCharacterRequest
import com.ixvitec.online.network.models.CreateCharacterResponse
import com.ixvitec.online.network.models.CurrentUserResponse
import com.ixvitec.online.network.models.DeleteCharacterRequest
import com.ixvitec.online.network.models.DeleteCharacterResponse
import com.ixvitec.online.network.models.DiscordInitRequest
import com.ixvitec.online.network.models.DiscordInitResponse
import com.ixvitec.online.network.models.FcmTokenRequest
import com.ixvitec.online.network.models.GameLoginRequest
import com.ixvitec.online.network.models.GameLoginResponse
import com.ixvitec.online.network.models.GoogleAuthRequest
import com.ixvitec.online.network.models.GpReferralRequest
import com.ixvitec.online.network.models.GuestAuthRequest
import com.ixvitec.online.network.models.HeartbeatRequest
import com.ixvitec.online.network.models.LinkDiscordRequest
import com.ixvitec.online.network.models.LinkGoogleRequest
import com.ixvitec.online.network.models.LinkTelegramCheckRequest
import com.ixvitec.online.network.models.RemoveUserResponse
import com.ixvitec.online.network.models.ServersResponse
import com.ixvitec.online.network.models.TelegramCheckRequest
import com.ixvitec.online.network.models.TelegramCheckResponse
import com.ixvitec.online.network.models.TelegramInitRequest
import com.ixvitec.online.network.models.TelegramInitResponse
import com.ixvitec.online.push.FcmTokenManager
import com.ixvitec.online.referral.GpReferralManager
import com.ixvitec.online.referral.ReferralSendResult
import com.ixvitec.online.support.SentryContext
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * The only state held is the Context; session data lives in TokenStorage, so separate instances
 * see and change the same session.
 */
class ApiService(private val context: Context) {

    /**
     * Sent in every guest, Google, Telegram and Discord sign-in request below, alongside
     * AppConfig.conduit.
     */
    internal fun deviceId(): String = DeviceUtils.signedDeviceId(context)

    // ── Guest Auth ──────────────────────────────────────────

    suspend fun authGuest(): Result<AuthResponse> {
        val result = safeCall {
                NetworkModule.publicApi.authGuest(GuestAuthRequest(deviceId(), AppConfig.conduit))
            }
        // Tokens are stored only when the call succeeded with a body; the Result is returned
        // unchanged either way, so callers still see failures.
        result.getOrNull()?.let { saveTokens(it) }
        return result
    }

    // ── Google Auth ─────────────────────────────────────────

    suspend fun authGoogle(idToken: String, forceNew: Boolean = false): Result<AuthResponse> {
        // If the failed response carries the account-conflict header, the failure is an
        // AccountConflictException rather than a plain Exception (see safeCall), and forceNew is
        // passed through to the request unchanged.
        val result = safeCall { NetworkModule.publicApi.authGoogle(
            GoogleAuthRequest(idToken, deviceId(), AppConfig.conduit, forceNew)
        ) }
        result.getOrNull()?.let { saveTokens(it) }
        return result
    }

    // ── Telegram Auth ───────────────────────────────────────

    suspend fun authTelegramInit(): Result<TelegramInitResponse> = safeCall {
        NetworkModule.publicApi.authTelegramInit(TelegramInitRequest(deviceId(), AppConfig.conduit))
    }

    /**
     * Neither Telegram step nor authDiscordInit stores tokens itself; saveAuthTokens takes the
     * token values directly for flows whose responses are not an AuthResponse.
     */
    suspend fun authTelegramCheck(token: String, forceNew: Boolean = false): Result<TelegramCheckResponse> = safeCall {
        NetworkModule.publicApi.authTelegramCheck(
            TelegramCheckRequest(token, deviceId(), AppConfig.conduit, forceNew)
        )
    }

    // ── Discord Auth ────────────────────────────────────────

    suspend fun authDiscordInit(): Result<DiscordInitResponse> = safeCall {
        NetworkModule.publicApi.authDiscordInit(DiscordInitRequest(deviceId(), AppConfig.conduit))
    }

    /**
     * Same order as saveTokens: storage first, then the Sentry account id, then the referral
     * manager, which is told whether the account is new.
     */
    fun saveAuthTokens(accessToken: String, refreshToken: String, accountId: Int, isNew: Boolean) {
        TokenStorage.saveTokens(context, accessToken, refreshToken, accountId)
        SentryContext.setAccountId(accountId)
        GpReferralManager.onAuthenticated(context, accountId, isNew)
        Log.d(TAG, "Auth tokens saved (accountId=$accountId, isNew=$isNew)")
    }

    // ── Link Methods ────────────────────────────────────────

    suspend fun getConnectedMethods(): Result<ConnectedMethodsResponse> = safeCall {
        NetworkModule.launcherApi.getConnectedMethods()
    }

    /**
     * map { } drops the body, but safeCall still needs a non-null body, so a 2xx reply with no
     * body becomes a failure with INVALID_RESPONSE_ERROR.
     */
    suspend fun linkGoogle(idToken: String): Result<Unit> {
        return safeCall {
            NetworkModule.launcherApi.linkGoogle(LinkGoogleRequest(idToken))
        }.map { }
    }

    suspend fun linkTelegramInit(): Result<TelegramInitResponse> = safeCall {
        NetworkModule.launcherApi.linkTelegramInit()
    }

    suspend fun linkTelegramCheck(token: String): Result<Unit> {
        return safeCall {
            NetworkModule.launcherApi.linkTelegramCheck(LinkTelegramCheckRequest(token))
        }.map { }
    }

    suspend fun linkDiscord(code: String): Result<Unit> {
        return safeCall {
            NetworkModule.launcherApi.linkDiscord(LinkDiscordRequest(code))
        }.map { }
    }

    // ── Game ────────────────────────────────────────────────

    suspend fun getServers(): Result<ServersResponse> = safeCall {
        NetworkModule.launcherApi.getServers()
    }

    suspend fun getCharacters(): Result<CharactersResponse> = safeCall {
        NetworkModule.launcherApi.getCharacters()
    }

    suspend fun createCharacter(serverId: Int, name: String, sex: Int, skinId: Int): Result<CreateCharacterResponse> = safeCall {
        NetworkModule.launcherApi.createCharacter(CreateCharacterRequest(serverId, name, sex, skinId))
    }

    suspend fun deleteCharacter(serverId: Int, characterId: Int): Result<DeleteCharacterResponse> = safeCall {
        NetworkModule.launcherApi.deleteCharacter(DeleteCharacterRequest(serverId, characterId))
    }

    suspend fun removeUser(): Result<RemoveUserResponse> = safeCall {
        NetworkModule.launcherApi.removeUser()
    }

    suspend fun getCurrentUser(): Result<CurrentUserResponse> = safeCall {
        NetworkModule.launcherApi.getCurrentUser()
    }

    suspend fun gameLogin(characterId: Int): Result<GameLoginResponse> = safeCall {
        NetworkModule.launcherApi.gameLogin(GameLoginRequest(characterId))
    }

    // ── Session ─────────────────────────────────────────────

    fun hasSession(): Boolean = TokenStorage.hasTokens(context)

    /**
     * Unregistering runs while the tokens still exist, and its failure is only logged, so tokens
     * and the Sentry identity are cleared even when the device is offline.
     */
    suspend fun clearSession() {
        FcmTokenManager.unregisterCurrentInstallation(context).onFailure {
            Log.w(TAG, "Failed to unregister FCM token before clearing session", it)
        }
        TokenStorage.clearTokens(context)
        SentryContext.clearUserIdentity()
    }

    // ── FCM Push ───────────────────────────────────────────

    suspend fun registerFcmToken(token: String, installationId: String): Result<Unit> {
        return safeCall {
            NetworkModule.launcherApi.registerFcmToken(FcmTokenRequest(token, installationId))
        }.map { }
    }

    suspend fun unregisterFcmToken(installationId: String): Result<Unit> {
        return safeCall {
            // Fully qualified so it resolves to the package-level function of this name, not to
            // this member, which would otherwise call itself.
            com.ixvitec.online.network.unregisterFcmToken(installationId)
        }.map { }
    }

    /**
     * Uses safeCallUnit, so any 2xx counts as success whatever the body, and the account-conflict
     * header is not checked.
     */
    suspend fun sendHeartbeat(state: String): Result<Unit> = safeCallUnit {
        NetworkModule.launcherApi.sendHeartbeat(HeartbeatRequest(state))
    }

    /**
     * Classifies the result instead of returning a message. For example, a 409 is
     * PermanentFailure, a 429 or 503 is RetryableFailure, and a 200 whose status is not "ok"
     * matches no set and ends as DeferredFailure.
     */
    suspend fun submitGpReferral(referralCode: String): ReferralSendResult {
        return try {
            val response = NetworkModule.launcherApi.submitGpReferral(GpReferralRequest(referralCode))
            when {
                response.isSuccessful && response.body()?.status == "ok" -> ReferralSendResult.Success
                response.code() in setOf(400, 404, 409, 422) -> ReferralSendResult.PermanentFailure
                response.code() == 429 || response.code() in 500..599 -> ReferralSendResult.RetryableFailure
                else -> ReferralSendResult.DeferredFailure
            }
        } catch (error: CancellationException) {
            // Must come before the generic catch, because CancellationException is itself an
            // Exception and would otherwise be swallowed as DeferredFailure.
            throw error
        } catch (error: IOException) {
            // Connection and timeout problems are treated as worth retrying; any other exception
            // is logged and deferred.
            ReferralSendResult.RetryableFailure
        } catch (error: Exception) {
            Log.w(TAG, "GP referral request failed", error)
            ReferralSendResult.DeferredFailure
        }
    }

    // ── Internal ────────────────────────────────────────────

    private fun saveTokens(response: AuthResponse) {
        TokenStorage.saveTokens(context, response.access_token, response.refresh_token, response.account_id)
        SentryContext.setAccountId(response.account_id)
        GpReferralManager.onAuthenticated(context, response.account_id, response.is_new)
        Log.d(TAG, "Tokens saved (accountId=${response.account_id}, isNew=${response.is_new})")
    }

    /**
     * Shared by most calls. A 2xx with a body succeeds, and a 2xx without one fails with
     * INVALID_RESPONSE_ERROR. A non-2xx status fails with the parsed server message, and a thrown
     * exception fails with a message chosen by its type while keeping the original exception as
     * the cause.
     */
    private suspend fun <T> safeCall(block: suspend () -> Response<T>): Result<T> {
        return try {
            val response = block()
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception(INVALID_RESPONSE_ERROR))
            } else {
                // The error body is read once into a string and reused for logging and parsing,
                // because an OkHttp response body can only be consumed once.
                val body = response.errorBody()?.string()
                logHttpError(response.code(), body)
                val message = parseErrorBody(response.code(), body)
                // Only the exact header value marks a conflict; any other value, or no header,
                // gives a plain Exception.
                val exception = if (response.headers()[ACCOUNT_CONFLICT_HEADER] == ACCOUNT_CONFLICT_VALUE) {
                    AccountConflictException(message)
                } else {
                    Exception(message)
                }
                Result.failure(exception)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine stops it instead of returning a failed Result.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "API call failed", e)
            Result.failure(Exception(messageForException(e), e))
        }
    }

    /**
     * Like safeCall but ignores the body on success and never produces AccountConflictException.
     */
    private suspend fun safeCallUnit(
        block: suspend () -> Response<Unit>,
    ): Result<Unit> {
        return try {
            val response = block()
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val body = response.errorBody()?.string()
                logHttpError(response.code(), body)
                val message = parseErrorBody(response.code(), body)
                Result.failure(Exception(message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "API call failed", e)
            Result.failure(Exception(messageForException(e), e))
        }
    }

    // Extracts a user-facing message from a JSON error body, falling back to a message for the HTTP code.
    private fun parseErrorBody(httpCode: Int, responseBody: String?): String {
        // Any 5xx gets the same generic message, so server-side text in 500–599 responses is never
        // shown.
        if (httpCode in 500..599) return SERVER_UNAVAILABLE_ERROR

        // Only bodies starting with { or [ are parsed. For example, {"detail":[{"msg":"Name
        // taken"}]} gives "Name taken". {"detail":"Not found"} has no detail array, so the field
        // scan returns "Not found". [{"message":"x"}] gives "x". Malformed JSON is caught by
        // runCatching and falls through to the code-based message.
        val responseMessage = responseBody
            ?.takeIf { it.isNotBlank() }
            ?.trim()
            ?.takeIf { it.startsWith("{") || it.startsWith("[") }
            ?.let { body ->
                runCatching {
                    when {
                        body.startsWith("[") -> JSONArray(body)
                            .optJSONObject(0)
                            ?.let { error ->
                                error.optString("msg", error.optString("message", ""))
                                    .takeIf { it.isNotEmpty() }
                            }
                        else -> JSONObject(body).let { json ->
                            json.optJSONArray("detail")
                                ?.optJSONObject(0)
                                ?.optString("msg", "")
                                ?.takeIf { it.isNotEmpty() }
                                ?: listOf("error", "message", "detail", "msg")
                                    .asSequence()
                                    .map { field -> json.optString(field, "") }
                                    .map { value -> value.trim() }
                                    .firstOrNull { value ->
                                        value.isNotEmpty() &&
                                            !value.startsWith("[") &&
                                            !value.startsWith("{")
                                    }
                        }
                    }
                }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.takeUnless { isInfrastructureMessage(it) }
            }

        // Used when nothing usable was extracted: 408 maps to the timeout text, 429 to a
        // too-many-attempts text, and any other code, such as 403, to a generic text that includes
        // the code.
        return responseMessage ?: when (httpCode) {
            408 -> TIMEOUT_ERROR
            429 -> "Забагато спроб. Зачекайте трохи та повторіть запит."
            else -> "Помилка запиту ($httpCode). Спробуйте ще раз."
        }
    }

    /**
     * SocketTimeoutException is tested first because it is a subclass of IOException and would
     * otherwise get the general network message.
     */
    private fun messageForException(exception: Exception): String = when (exception) {
        is SocketTimeoutException -> TIMEOUT_ERROR
        is IOException -> NETWORK_ERROR
        else -> DEFAULT_REQUEST_ERROR
    }

    /**
     * Whitespace runs, including newlines, collapse to single spaces and the body is cut to 1,000
     * characters, so large HTML pages stay on one short log line; a null body logs as empty.
     */
    private fun logHttpError(httpCode: Int, body: String?) {
        val sanitizedBody = body
            ?.replace(Regex("\\s+"), " ")
            ?.take(MAX_LOG_ERROR_LENGTH)
        Log.w(TAG, "API request failed: HTTP $httpCode, body=${sanitizedBody.orEmpty()}")
    }

    /**
     * Case-insensitive substring check that rejects proxy error pages and raw HTML, so such text
     * falls back to the code-based message instead of reaching the user.
     */
    private fun isInfrastructureMessage(value: String): Boolean {
        val normalized = value.lowercase()
        return normalized.contains("cloudflare") ||
            normalized.contains("origin web server") ||
            normalized.contains("bad gateway") ||
            normalized.contains("gateway timeout") ||
            normalized.contains("<!doctype") ||
            normalized.contains("<html")
    }

    companion object {
        private const val TAG = "ApiService"
        private const val MAX_LOG_ERROR_LENGTH = 1_000
        /**
         * Header name and value that safeCall compares exactly, case included for the value, to
         * decide on AccountConflictException.
         */
        private const val ACCOUNT_CONFLICT_HEADER = "X-Account-Conflict"
        private const val ACCOUNT_CONFLICT_VALUE = "device-has-other-account"
        private const val TIMEOUT_ERROR =
            "Сервер не відповідає. Перевірте інтернет-з'єднання та спробуйте ще раз."
        private const val NETWORK_ERROR =
            "Не вдалося підключитися до сервера. Перевірте інтернет-з'єднання та спробуйте ще раз."
        private const val SERVER_UNAVAILABLE_ERROR =
            "Сервер тимчасово недоступний. Спробуйте ще раз трохи пізніше."
        private const val INVALID_RESPONSE_ERROR =
            "Сервер повернув некоректну відповідь. Спробуйте ще раз трохи пізніше."
        private const val DEFAULT_REQUEST_ERROR =
            "Не вдалося виконати запит. Спробуйте ще раз."
    }
}
