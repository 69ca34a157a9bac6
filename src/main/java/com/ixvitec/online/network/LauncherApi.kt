/*
 * Declares the launcher's HTTP endpoints as a Retrofit interface, grouped into authentication and
 * account linking, characters, servers, game login, app config, push tokens, presence and
 * analytics. The top-level wrappers in this package reach it through NetworkModule.launcherApi and
 * build the request models for their callers. Every call is a suspend function returning
 * Response<T>, so an HTTP error status arrives as an unsuccessful Response rather than an
 * exception, while transport failures are still thrown. Paths without a leading slash are resolved
 * against the client's base URL.
 */
package com.ixvitec.online.network

import com.ixvitec.online.core.config.AppConfigData
import com.ixvitec.online.network.models.AuthResponse
import com.ixvitec.online.network.models.CdnsResponse
import com.ixvitec.online.network.models.CharactersResponse
import com.ixvitec.online.network.models.ConnectedMethodsResponse
import com.ixvitec.online.network.models.CreateCharacterRequest
import com.ixvitec.online.network.models.CreateCharacterResponse
import com.ixvitec.online.network.models.CurrentUserResponse
import com.ixvitec.online.network.models.DeleteCharacterRequest
import com.ixvitec.online.network.models.DeleteCharacterResponse
import com.ixvitec.online.network.models.DiscordInitRequest
import com.ixvitec.online.network.models.DiscordInitResponse
import com.ixvitec.online.network.models.FcmTokenDeleteRequest
import com.ixvitec.online.network.models.FcmTokenRequest
import com.ixvitec.online.network.models.FcmTokenResponse
import com.ixvitec.online.network.models.GameLoginRequest
import com.ixvitec.online.network.models.GameLoginResponse
import com.ixvitec.online.network.models.GoogleAuthRequest
import com.ixvitec.online.network.models.GpReferralRequest
import com.ixvitec.online.network.models.GpReferralResponse
import com.ixvitec.online.network.models.GuestAuthRequest
import com.ixvitec.online.network.models.HeartbeatRequest
import com.ixvitec.online.network.models.LinkDiscordRequest
import com.ixvitec.online.network.models.LinkGoogleRequest
import com.ixvitec.online.network.models.LinkResponse
import com.ixvitec.online.network.models.LinkTelegramCheckRequest
import com.ixvitec.online.network.models.RemoveUserResponse
import com.ixvitec.online.network.models.ServersResponse
import com.ixvitec.online.network.models.TelegramCheckRequest
import com.ixvitec.online.network.models.TelegramCheckResponse
import com.ixvitec.online.network.models.TelegramInitRequest
import com.ixvitec.online.network.models.TelegramInitResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Retrofit generates the implementation at runtime, and request and response models are mapped by
 * whatever converter the Retrofit instance was built with.
 */
interface LauncherApi {

    // ========== Authentication ==========

    @POST("auth/guest")
    suspend fun authGuest(@Body request: GuestAuthRequest): Response<AuthResponse>

    /**
     * Guest and Google sign-in both return AuthResponse, so one result type covers either path.
     */
    @POST("auth/google")
    suspend fun authGoogle(@Body request: GoogleAuthRequest): Response<AuthResponse>

    @POST("auth/discord/init")
    suspend fun authDiscordInit(@Body request: DiscordInitRequest): Response<DiscordInitResponse>

    /**
     * Telegram sign-in uses two calls, init then check, each with its own request and response
     * models.
     */
    @POST("auth/telegram/init")
    suspend fun authTelegramInit(@Body request: TelegramInitRequest): Response<TelegramInitResponse>

    @POST("auth/telegram/check")
    suspend fun authTelegramCheck(@Body request: TelegramCheckRequest): Response<TelegramCheckResponse>

    /**
     * All link endpoints return LinkResponse, so one result type covers Discord, Google and
     * Telegram linking.
     */
    @POST("auth/link/discord")
    suspend fun linkDiscord(@Body request: LinkDiscordRequest): Response<LinkResponse>

    @POST("auth/link/google")
    suspend fun linkGoogle(@Body request: LinkGoogleRequest): Response<LinkResponse>

    /**
     * Unlike authTelegramInit, this init sends no body; the matching check takes only a token,
     * which the linkTelegramCheck wrapper puts into LinkTelegramCheckRequest.
     */
    @POST("auth/link/telegram/init")
    suspend fun linkTelegramInit(): Response<TelegramInitResponse>

    @POST("auth/link/telegram/check")
    suspend fun linkTelegramCheck(@Body request: LinkTelegramCheckRequest): Response<LinkResponse>

    @GET("auth/methods")
    suspend fun getConnectedMethods(): Response<ConnectedMethodsResponse>

    @GET("users/me")
    suspend fun getCurrentUser(): Response<CurrentUserResponse>

    /**
     * With hasBody = false the DELETE carries no request body, and nothing in the path names a
     * user.
     */
    @HTTP(method = "DELETE", path = "users/remove", hasBody = false)
    suspend fun removeUser(): Response<RemoveUserResponse>

    // ========== Characters ==========

    @GET("characters")
    suspend fun getCharacters(): Response<CharactersResponse>

    @POST("characters/create")
    suspend fun createCharacter(@Body request: CreateCharacterRequest): Response<CreateCharacterResponse>

    @HTTP(method = "DELETE", path = "characters/remove", hasBody = true)
    suspend fun deleteCharacter(@Body request: DeleteCharacterRequest): Response<DeleteCharacterResponse>

    // ========== Servers ==========

    @GET("servers")
    suspend fun getServers(): Response<ServersResponse>

    // ========== Game ==========

    @POST("game/login")
    suspend fun gameLogin(@Body request: GameLoginRequest): Response<GameLoginResponse>

    /**
     * Takes no parameters, so the result depends only on the server and whatever the client adds
     * to every request.
     */
    @GET("launcher/cdns")
    suspend fun getCdns(): Response<CdnsResponse>

    // ========== App Config ==========

    @GET
    suspend fun getAppConfig(@Url url: String): Response<AppConfigData>

    // ========== FCM ==========

    @PUT("launcher/fcm-token")
    suspend fun registerFcmToken(@Body request: FcmTokenRequest): Response<FcmTokenResponse>

    /**
     * Uses the same DELETE-with-body form as deleteCharacter; registration uses PUT on this same
     * path, so the HTTP method alone separates adding a token from removing it.
     */
    @HTTP(method = "DELETE", path = "launcher/fcm-token", hasBody = true)
    suspend fun unregisterFcmToken(@Body request: FcmTokenDeleteRequest): Response<FcmTokenResponse>

    // ========== Presence ==========

    @POST("launcher/heartbeat")
    suspend fun sendHeartbeat(@Body request: HeartbeatRequest): Response<Unit>

    // ========== Analytics ==========

    @PUT("launcher/gp-referral")
    suspend fun submitGpReferral(@Body request: GpReferralRequest): Response<GpReferralResponse>

    /**
     * The leading slash makes Retrofit drop any path in the base URL and request the host root, so
     * this checks that the server itself answers rather than an API route; Response<Unit> means
     * only the status is used.
     */
    @GET("/")
    suspend fun healthCheck(): Response<Unit>
}
