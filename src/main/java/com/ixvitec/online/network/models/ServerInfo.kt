/*
 * Describes one server entry decoded by kotlinx.serialization, with JSON keys matching the
 * snake_case property names.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes, as zero, empty text or
 * false.
 */
@Keep
@Serializable
data class ServerInfo(
    val id: Int = 0,
    val name: String = "",
    val ip: String = "",
    val port: Int = 0,
    val online: Int = 0,
    val max_online: Int = 0,
    val is_online: Boolean = false,
    val color: Int = 0,
    val is_recommended: Boolean = false,
    val ws_port: Int = 0,
    val ws_host: String = ""
)
