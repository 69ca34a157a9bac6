package com.ixvitec.online.network

import com.ixvitec.online.network.models.LinkGoogleRequest
import com.ixvitec.online.network.models.LinkResponse

import retrofit2.Response

// Привязка Google к аккаунту: { idToken }.
public suspend fun ApiService.linkGoogleResult(idToken: String): Response<LinkResponse> =
    NetworkModule.launcherApi.linkGoogle(LinkGoogleRequest(id_token = idToken))
