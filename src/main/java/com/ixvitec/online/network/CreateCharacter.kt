package com.ixvitec.online.network

import com.ixvitec.online.network.models.CreateCharacterRequest
import com.ixvitec.online.network.models.CreateCharacterResponse

import retrofit2.Response

// Создание персонажа: { serverId, name, sex, skinId }.
public suspend fun ApiService.createCharacterResult(
    serverId: Int,
    name: String,
    sex: Int,
    skinId: Int,
): Response<CreateCharacterResponse> =
    NetworkModule.launcherApi.createCharacter(
        CreateCharacterRequest(server_id = serverId, name = name, sex = sex, skin_id = skinId),
    )
