/*
 * Carries one server's connection details, player counts and status as an immutable serializable
 * value.
 */
package com.ixvitec.online.store

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input when decoding.
 */
@Serializable
data class UiServer(
    val id: Int,
    val name: String,
    val ip: String,
    val port: Int,
    val image: String,
    val players: Int,
    val maxPlayers: Int,
    val isOnline: Boolean,
    val wsPort: Int,
    val wsHost: String = "",
    val isRecommended: Boolean = false
)
