/*
 * Starts Telegram account linking through the shared API client, sending no body.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.TelegramInitResponse

import retrofit2.Response

suspend fun linkTelegramInit(): Response<TelegramInitResponse> {
    return NetworkModule.launcherApi.linkTelegramInit()
}
