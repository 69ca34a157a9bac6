package com.ixvitec.online.network

import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.network.models.TelegramCheckRequest
import com.ixvitec.online.network.models.TelegramCheckResponse

import retrofit2.Response

// Однократная проверка Telegram-авторизации по токену через публичный API.
public suspend fun ApiService.authTelegramCheckResult(
    token: String,
    confirmNewAccount: Boolean,
): Response<TelegramCheckResponse> = NetworkModule.publicApi.authTelegramCheck(
    TelegramCheckRequest(
        token = token,
        device_id = deviceId(),
        conduit = AppConfig.conduit,
        confirm_new_account = confirmNewAccount,
    ),
)
