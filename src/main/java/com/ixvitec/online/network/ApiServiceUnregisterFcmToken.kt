/*
 * Removes an installation's push token registration, identifying it only by installation id rather
 * than by the token itself.
 */
package com.ixvitec.online.network

import com.ixvitec.online.network.models.FcmTokenDeleteRequest
import com.ixvitec.online.network.models.FcmTokenResponse

import retrofit2.Response

suspend fun unregisterFcmToken(installationId: String): Response<FcmTokenResponse> {
    return NetworkModule.launcherApi.unregisterFcmToken(FcmTokenDeleteRequest(installation_id = installationId))
}
