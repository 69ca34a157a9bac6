package com.ixvitec.online.network

import com.ixvitec.online.network.models.ConnectedMethodsResponse

import retrofit2.Response

// Список подключённых к аккаунту способов входа.
public suspend fun ApiService.getConnectedMethodsResult(): Response<ConnectedMethodsResponse> =
    NetworkModule.launcherApi.getConnectedMethods()
