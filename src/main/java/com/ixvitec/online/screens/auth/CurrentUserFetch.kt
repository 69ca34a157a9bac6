/*
 * Fetches the current user from the screen's API and returns its Result as is.
 */
package com.ixvitec.online.screens.auth

import com.ixvitec.online.network.models.CurrentUserResponse

import kotlin.Result

internal class CurrentUserFetch(private val screen: AuthScreen) {
    suspend fun execute(): Result<CurrentUserResponse> =
        screen.api.getCurrentUser()
}
