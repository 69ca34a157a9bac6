/*
 * Wraps the token in LinkTelegramCheckRequest and posts it through the shared launcher API client.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.LinkResponse
import com.ixvitec.online.network.models.LinkTelegramCheckRequest

import retrofit2.Response

suspend fun linkTelegramCheck(token: String): Response<LinkResponse> {
    return NetworkModule.launcherApi.linkTelegramCheck(LinkTelegramCheckRequest(token = token))
}
