/*
 * Registers a push token for an installation, always sending the fixed platform and launcher
 * version strings hard-coded below.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.FcmTokenRequest
import com.ixvitec.online.network.models.FcmTokenResponse

import retrofit2.Response

suspend fun registerFcmToken(token: String, installationId: String): Response<FcmTokenResponse> {
    return NetworkModule.launcherApi.registerFcmToken(FcmTokenRequest(token = token, installation_id = installationId, platform = "web", launcher_version = "1.8.0-web"))
}
