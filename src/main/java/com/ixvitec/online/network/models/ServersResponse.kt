/*
 * Wraps the decoded server list; the servers key is required, since it has no default.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ServersResponse(
    val servers: List<ServerInfo>
)
