package com.ixvitec.online.network

import com.ixvitec.online.network.models.DeleteCharacterRequest
import com.ixvitec.online.network.models.DeleteCharacterResponse

import retrofit2.Response

// Удаление персонажа: { serverId, characterId }.
public suspend fun ApiService.deleteCharacterResult(
    serverId: Int,
    characterId: Int,
): Response<DeleteCharacterResponse> =
    NetworkModule.launcherApi.deleteCharacter(
        DeleteCharacterRequest(server_id = serverId, character_id = characterId),
    )
