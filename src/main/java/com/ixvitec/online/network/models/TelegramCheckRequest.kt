/*
 * Request body with a token, device id and conduit; new-account confirmation defaults to false.
 */
package com.ixvitec.online.network.models

data class TelegramCheckRequest(
    val token: String,
    val device_id: String,
    val conduit: String,
    val confirm_new_account: Boolean = false,
)
