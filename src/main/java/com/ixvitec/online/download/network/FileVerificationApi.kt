/*
 * Retrofit interface that fetches a GameFilesConfig from a full URL supplied by the caller.
 */
package com.ixvitec.online.download.network

import com.ixvitec.online.download.models.GameFilesConfig
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface FileVerificationApi {
    @GET
    suspend fun getGameFilesConfig(@Url url: String): Response<GameFilesConfig>
}
