/*
 * Init result that pairs a token with a bot URL.
 */
package com.ixvitec.online.network.models

data class TelegramInitResponse(
    val token: String,
    val bot_url: String
)
