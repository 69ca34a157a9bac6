package com.ixvitec.online.network.models

/**
 * The authorization code from Discord's redirect.
 */
data class LinkDiscordRequest(
    val code: String,
)
