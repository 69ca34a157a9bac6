/*
 * Holds a chosen character's id, nickname, server address and ports.
 */
package com.ixvitec.online.screens.home

data class SelectedCharacter(
    val id: Int,
    val nickname: String,
    val serverIp: String,
    val serverPort: Int,
    val wsPort: Int,
    val wsHost: String = ""
)
