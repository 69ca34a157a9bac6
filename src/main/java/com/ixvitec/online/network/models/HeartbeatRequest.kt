/*
 * Carries one state string; @Serializable has kotlinx.serialization generate its serializer at
 * compile time.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class HeartbeatRequest(
    val state: String,
)
