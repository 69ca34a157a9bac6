/*
 * Issues the body-less DELETE for user removal through the shared API client.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.RemoveUserResponse

import retrofit2.Response

suspend fun removeUser(): Response<RemoveUserResponse> {
    return NetworkModule.launcherApi.removeUser()
}
