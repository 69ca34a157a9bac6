/*
 * Deletes one character on the given server through the API and shows a success or error toast.
 */
package com.ixvitec.online.screens.home

import android.util.Log

import com.ixvitec.online.core.bridge.UiManager

internal suspend fun HomeScreen.deleteCharacter(serverId: Int, characterId: Int) {
    api.deleteCharacter(serverId, characterId)
        .onSuccess { response ->
            Log.d("HomeScreen", "Character deleted: ${response.detail}")
            UiManager.showToast("Персонаж успішно видалений!", "success")
            // The character list is reloaded only after a successful deletion.
            fetchAndUpdateCharacters()
        }
        .onFailure { error ->
            Log.e("HomeScreen", "Failed to delete character", error)
            // The server's error message is used when present, otherwise a fixed fallback.
            UiManager.showToast(
                error.message ?: "Не вдалося видалити персонажа.",
                "error"
            )
        }
}
