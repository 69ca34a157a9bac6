/*
 * Check result: a status, optional access and refresh tokens, optional account id, and an is_new
 * flag that defaults to false.
 */
package com.ixvitec.online.network.models

data class TelegramCheckResponse(
    val status: String,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val account_id: Int? = null,
    val is_new: Boolean = false,
)
