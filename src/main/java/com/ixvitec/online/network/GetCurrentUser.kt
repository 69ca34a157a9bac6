package com.ixvitec.online.network

import com.ixvitec.online.network.models.CurrentUserResponse

import retrofit2.Response

// Данные текущего пользователя.
public suspend fun ApiService.getCurrentUserResult(): Response<CurrentUserResponse> =
    NetworkModule.launcherApi.getCurrentUser()
