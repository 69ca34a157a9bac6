package com.ixvitec.online.network

import com.ixvitec.online.network.models.GameLoginRequest
import com.ixvitec.online.network.models.GameLoginResponse

import retrofit2.Response

// Вход в игру выбранным персонажем: { characterId }.
public suspend fun ApiService.gameLoginResult(characterId: Int): Response<GameLoginResponse> =
    NetworkModule.launcherApi.gameLogin(GameLoginRequest(character_id = characterId))
