/*
 * Serializable record of one character's display data; only id is required, and every other field
 * defaults to null.
 */
package com.ixvitec.online.store

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when those keys are absent from the input.
 */
@Serializable
data class UiCharacter(
    val id: Int,
    val nickname: String? = null,
    val skin: Int? = null,           // active skin id
    val house: String? = null,
    val serverId: Int? = null,
    val balance: Int? = null,        // money
    val vip: String? = null,
    val level: Int? = null,
    val playedTimeS: Int? = null,    // seconds
    val isEmpty: Boolean? = null
)
