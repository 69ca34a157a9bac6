/*
 * Fetches the server list from the screen's API, returning its Result unchanged.
 */
package com.ixvitec.online.screens.auth

import com.ixvitec.online.network.models.ServersResponse

import kotlin.Result

internal class ServersFetch(private val screen: AuthScreen) {
    suspend fun execute(): Result<ServersResponse> =
        screen.api.getServers()
}
