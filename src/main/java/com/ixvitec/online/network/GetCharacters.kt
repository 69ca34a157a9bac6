package com.ixvitec.online.network

import com.ixvitec.online.network.models.CharactersResponse

import retrofit2.Response

// Список персонажей пользователя.
public suspend fun ApiService.getCharactersResult(): Response<CharactersResponse> =
    NetworkModule.launcherApi.getCharacters()
