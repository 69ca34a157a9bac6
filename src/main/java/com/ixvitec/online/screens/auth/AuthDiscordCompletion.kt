/*
 * Discord sign-in ends by delegating directly to the screen's completeAuth.
 */
package com.ixvitec.online.screens.auth

internal class AuthDiscordCompletion(private val screen: AuthScreen) {
    suspend fun execute() = screen.completeAuth()
}
