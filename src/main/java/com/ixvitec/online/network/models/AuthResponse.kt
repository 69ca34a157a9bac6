/*
 * Carries the access and refresh tokens and account id; is_new defaults to false.
 */
package com.ixvitec.online.network.models

data class AuthResponse(
    val access_token: String,
    val refresh_token: String,
    val account_id: Int,
    val is_new: Boolean = false
)
