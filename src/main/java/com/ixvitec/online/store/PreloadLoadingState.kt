/*
 * Serializable preload status with two messages and an integer progress, all required.
 */
package com.ixvitec.online.store

import kotlinx.serialization.Serializable

@Serializable
data class PreloadLoadingState(
    val mainMessage: String,
    val additionalMessage: String,
    val progress: Int,
)
