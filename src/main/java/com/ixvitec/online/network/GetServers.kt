package com.ixvitec.online.network

import com.ixvitec.online.network.models.ServersResponse

import retrofit2.Response

// Список серверов.
public suspend fun ApiService.getServersResult(): Response<ServersResponse> =
    NetworkModule.launcherApi.getServers()
