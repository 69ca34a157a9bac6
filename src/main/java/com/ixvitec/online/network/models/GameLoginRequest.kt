/*
 * Login request body that picks a character by its integer ID.
 */
package com.ixvitec.online.network.models

data class GameLoginRequest(
    val character_id: Int
)
