/*
 * Sign-in body carrying ID token, device ID and conduit; confirm_new_account defaults false.
 */
package com.ixvitec.online.network.models

data class GoogleAuthRequest(
    val id_token: String,
    val device_id: String,
    val conduit: String,
    val confirm_new_account: Boolean = false
)
