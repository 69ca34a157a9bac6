/*
 * Passes the screen API's connected-methods Result straight through to the caller without
 * inspecting it.
 */
package com.ixvitec.online.screens.auth

import com.ixvitec.online.network.models.ConnectedMethodsResponse

import kotlin.Result

internal class ConnectedMethodsFetch(private val screen: AuthScreen) {
    suspend fun execute(): Result<ConnectedMethodsResponse> =
        screen.api.getConnectedMethods()
}
