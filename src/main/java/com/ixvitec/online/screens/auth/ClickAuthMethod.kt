/*
 * Routes a chosen sign-in method name to the matching screen authenticator and clears the screen's
 * in-progress flag once that attempt ends.
 */
package com.ixvitec.online.screens.auth

internal class ClickAuthMethod(
    private val method: String,
    private val screen: AuthScreen
) {
    suspend fun execute() {
        try {
            // Matching is exact and case-sensitive, so a name such as "Telegram" reaches the error
            // branch.
            when (method) {
                "telegram" -> screen.authenticateTelegram()

                "google" -> screen.authenticateGoogle()

                "guest" -> screen.authenticateGuest()

                "discord" -> screen.authenticateDiscord()

                else ->
                    screen.showError(
                        "Сталася помилка, обрано невідомий спосіб авторизації!"
                    )
            }
        } finally {
            // Always release the in-progress flag, also when authentication throws
            screen.isAuthInProgress = false
        }
    }
}
