/*
 * Serializable request body that carries only an installation ID.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class FcmTokenDeleteRequest(
    val installation_id: String
)
