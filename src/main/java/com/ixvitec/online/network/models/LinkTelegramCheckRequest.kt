package com.ixvitec.online.network.models

/**
 * The token that linkTelegramInit returned.
 */
data class LinkTelegramCheckRequest(
    val token: String,
)
