package com.ixvitec.online.network

import com.ixvitec.online.network.models.LinkDiscordRequest
import com.ixvitec.online.network.models.LinkResponse

import retrofit2.Response

// Привязка Discord к аккаунту по коду авторизации.
public suspend fun ApiService.linkDiscordResult(code: String): Response<LinkResponse> =
    NetworkModule.launcherApi.linkDiscord(LinkDiscordRequest(code = code))
