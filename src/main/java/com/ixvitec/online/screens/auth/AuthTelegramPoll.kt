/*
 * Completes authentication only when pollTelegramAuth returns true for the token; otherwise
 * nothing happens.
 */
package com.ixvitec.online.screens.auth

internal class AuthTelegramPoll(
    private val screen: AuthScreen,
    private val token: String
) {
    suspend fun execute() {
        if (screen.pollTelegramAuth(token)) {
            screen.completeAuth()
        }
    }
}
