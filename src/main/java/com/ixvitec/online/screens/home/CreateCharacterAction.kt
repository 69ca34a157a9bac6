/*
 * Asks the API to create a character from the form payload and the chosen sex, then reports the
 * outcome to the user through toasts.
 */
package com.ixvitec.online.screens.home

import android.util.Log

import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.bridge.UiManager

internal suspend fun HomeScreen.createCharacter(payload: CreateCharacterArgs, sex: Int) {
    val result = api.createCharacter(
        payload.serverId,
        payload.toApiName(),
        sex,
        payload.skin
    )
    // On success it logs analytics, shows a toast naming the character, and awaits the
    // character-list refresh before navigating to the home route.
    result
        .onSuccess { response ->
            Log.d("HomeScreen", "Character created: ${response.detail}")
            AnalyticsManager.logCharacterCreated(context)
            UiManager.showToast(
                "Персонаж ${payload.name} ${payload.surname} успішно створено!",
                "success"
            )
            fetchAndUpdateCharacters()
            UiManager.navigateTo("launcher/main/home")
        }
        .onFailure { error ->
            Log.e("HomeScreen", "Failed to create character", error)
            // A fixed fallback text is shown only when the error carries no message.
            UiManager.showToast(
                error.message ?: "Не вдалося створити персонажа.",
                "error"
            )
        }
}
