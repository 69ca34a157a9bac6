package com.ixvitec.online.network.models

// The token may arrive under any of these field names; the first one present wins.
data class GameLoginResponse(
    val access_token: String? = null,
    val token: String? = null,
    val jwt: String? = null
) {
    /**
     * Empty string, never null, when all three fields are absent.
     */
    val jwtToken: String get() = access_token ?: token ?: jwt ?: ""
}
