/*
 * Attaches a bearer access token to each outgoing request and renews the token pair through a
 * separate Retrofit call, both ahead of expiry and after a 401. Tokens live in TokenStorage, and
 * after any refresh the code reads them back from storage, so concurrent requests pick up the
 * newest pair. Refreshing happens only inside synchronized(this), so on one interceptor instance
 * one thread refreshes at a time while others wait and then re-check storage. Requests whose path
 * contains auth/refresh pass through unchanged.
 */
package com.ixvitec.online.network

import android.content.Context
import android.util.Log

import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.security.JwtUtils
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.support.SentryContext

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * OkHttp Interceptor with proactive + reactive token refresh.
 *
 * Flow per request:
 *  1. Read access_token from TokenStorage
 *  2. If present and near‑expiry ([JwtUtils] / [REFRESH_SKEW_SEC]) → one refresh (mutex)
 *  3. Attach Bearer if present
 *  4. If response is 401 → one refresh, retry same chain
 *  5. If the refresh is rejected or no refresh token exists → [onSessionExpired]
 */
class TokenInterceptor(
    private val context: Context,
    private val onSessionExpired: () -> Unit,
) : Interceptor {
    companion object {
        private const val TAG = "TokenInterceptor"
        /** Refresh ahead of expiry, in seconds. */
        private const val REFRESH_SKEW_SEC = 300L
    }

    private interface RefreshApi {
        @POST("auth/refresh")
        fun refresh(@Body body: RefreshBody): Call<RefreshBodyResponse>
    }

    private data class RefreshBody(
        val refresh_token: String,
        val conduit: String,
    )

    private data class RefreshBodyResponse(
        val access_token: String = "",
        val refresh_token: String = "",
    )

    /** Same launcher headers as [NetworkModule]. */
    private val refreshApi: RefreshApi by lazy {
        /**
         * Built from the shared base client, which does not contain TokenInterceptor, so the
         * refresh call never re-enters this interceptor or its lock.
         */
        val refreshClient = NetworkModule.baseClient().newBuilder()
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                NetworkModule.applyLauncherHeaders(req)
                chain.proceed(req.build())
            }
            .build()
        Retrofit.Builder()
            .baseUrl(AppConfig.apiBaseUrl)
            .client(refreshClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RefreshApi::class.java)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Case-sensitive substring match on the encoded path, so for example /v1/auth/refresh goes
        // out without a token and without any retry.
        if (originalRequest.url.encodedPath.contains("auth/refresh", ignoreCase = false)) {
            return chain.proceed(originalRequest)
        }

        var token = TokenStorage.getAccessToken(context)
        if (token.isNotEmpty() && JwtUtils.isExpiringSoon(token, REFRESH_SKEW_SEC)) {
            // Double-checked: another thread may have refreshed while this one waited for the
            // lock, so the token is read and tested again before refreshing.
            synchronized(this) {
                token = TokenStorage.getAccessToken(context)
                if (token.isNotEmpty() && JwtUtils.isExpiringSoon(token, REFRESH_SKEW_SEC)) {
                    refreshTokensLocked(proactive = true)
                    token = TokenStorage.getAccessToken(context)
                }
            }
        }

        val builder = originalRequest.newBuilder()
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")

        val response = chain.proceed(builder.build())

        // Every response other than 401, including other error codes, is returned untouched.
        if (response.code != 401) return response

        // The 401 body is closed before the chain proceeds again, so its connection is released.
        response.close()

        synchronized(this) {
            val refreshedToken = TokenStorage.getAccessToken(context)
            // A non-empty stored token that differs from the one just sent means another request
            // already refreshed, so retry with it rather than spending the refresh token again.
            if (refreshedToken.isNotEmpty() && refreshedToken != token) {
                Log.d(TAG, "Token already refreshed by another request, retrying")
                return chain.proceed(authorizedRequest(originalRequest, refreshedToken))
            }

            val newToken = refreshTokensLocked(proactive = false)
            if (newToken != null) {
                return chain.proceed(authorizedRequest(originalRequest, newToken))
            }

            // When no new token was obtained, the original request is sent once more without
            // Authorization and that response is returned.
            return chain.proceed(originalRequest)
        }
    }

    private fun authorizedRequest(original: Request, token: String): Request =
        original.newBuilder()
            .removeHeader("Authorization")
            .header("Authorization", "Bearer $token")
            .build()

    /**
     * Both callers hold the lock on this instance. Returns the new access token, or null after
     * onSessionExpired has run.
     */
    private fun refreshTokensLocked(proactive: Boolean): String? {
        val refreshToken = TokenStorage.getRefreshToken(context)
        if (refreshToken.isEmpty()) {
            Log.w(TAG, "No refresh token — session expired")
            onSessionExpired()
            return null
        }

        try {
            val response = refreshApi
                .refresh(RefreshBody(refreshToken, AppConfig.conduit))
                .execute()

            val body = response.body()
            // A 2xx status, a parsed body and a non-empty access_token are all required; because
            // access_token defaults to an empty string, a missing field fails this check.
            if (response.isSuccessful && body != null && body.access_token.isNotEmpty()) {
                TokenStorage.saveTokens(context, body.access_token, body.refresh_token)
                Log.d(TAG, if (proactive) "Token refreshed proactively" else "Token refreshed successfully")
                return body.access_token
            }

            // Any other reply, such as an HTTP 401 or a 200 without access_token, clears stored
            // tokens and the Sentry user, then ends the session.
            Log.w(TAG, "Refresh failed: HTTP ${response.code()}")
            TokenStorage.clearTokens(context)
            SentryContext.clearUserIdentity()
            onSessionExpired()
            return null

        } catch (e: Exception) {
            Log.e(TAG, "Token refresh exception", e)
            // Network and parsing failures leave stored tokens in place and surface as an
            // IOException on the current call.
            throw IOException("Token refresh failed: ${e.message}", e)
        }
    }
}
