/*
 * Confirms a pending Telegram login through the screen's API and completes authentication only on
 * a "completed" status that finishTelegram also accepts; any other outcome shows an error.
 */
package com.ixvitec.online.screens.auth

import kotlin.Pair

internal class AuthTelegramCheck(
    private val screen: AuthScreen,
    private val pending: Pair<String, String>
) {
    suspend fun execute() {
        screen.api.authTelegramCheck(pending.first, true)
            .onFailure {
                screen.showError(it.message)
                return
            }
            .onSuccess { tokenResponse ->
                when {
                    // Because && short-circuits, finishTelegram runs only when the status is
                    // "completed".
                    tokenResponse.status == "completed" && screen.finishTelegram(tokenResponse) ->
                        screen.completeAuth()

                    else ->
                        screen.showError("Помилка авторизації Telegram. Спробуйте ще раз.")
                }
            }
    }
}
