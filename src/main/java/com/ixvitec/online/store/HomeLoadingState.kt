/*
 * Serializable pair of a loading message and an integer progress value.
 */
package com.ixvitec.online.store

import kotlinx.serialization.Serializable

@Serializable
data class HomeLoadingState(
    val message: String,
    val progress: Int
)
