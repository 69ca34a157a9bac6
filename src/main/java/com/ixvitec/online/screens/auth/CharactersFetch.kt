/*
 * Returns the character list from the screen's retrying fetch as an unchanged Result.
 */
package com.ixvitec.online.screens.auth

import com.ixvitec.online.network.models.CharactersResponse

import kotlin.Result

internal class CharactersFetch(private val screen: AuthScreen) {
    suspend fun execute(): Result<CharactersResponse> =
        screen.fetchCharactersWithRetry()
}
