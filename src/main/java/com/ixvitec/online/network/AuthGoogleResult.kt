package com.ixvitec.online.network

import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.network.models.AuthResponse
import com.ixvitec.online.network.models.GoogleAuthRequest

import retrofit2.Response

// Авторизация по Google idToken через публичный API (без токена сессии).
public suspend fun ApiService.authGoogleResult(
    idToken: String,
    confirmNewAccount: Boolean,
): Response<AuthResponse> = NetworkModule.publicApi.authGoogle(
    GoogleAuthRequest(
        id_token = idToken,
        device_id = deviceId(),
        conduit = AppConfig.conduit,
        confirm_new_account = confirmNewAccount,
    ),
)
