/*
 * Posts a heartbeat carrying the given state string; only the response status is meaningful.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.HeartbeatRequest

import retrofit2.Response

suspend fun sendHeartbeat(state: String): Response<Unit> {
    return NetworkModule.launcherApi.sendHeartbeat(HeartbeatRequest(state = state))
}
