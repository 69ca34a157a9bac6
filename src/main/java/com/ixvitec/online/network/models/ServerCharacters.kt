/*
 * Groups a server's id and name with its CharacterInfo list; @Serializable needs CharacterInfo to
 * be serializable too.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ServerCharacters(
    val server_id: Int,
    val server_name: String,
    val characters: List<CharacterInfo>,
)
