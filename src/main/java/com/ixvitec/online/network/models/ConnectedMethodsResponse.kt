/*
 * Three linked-login flags (Google, Telegram, Discord), each false unless supplied.
 */
package com.ixvitec.online.network.models

data class ConnectedMethodsResponse(
    val google: Boolean = false,
    val telegram: Boolean = false,
    val discord: Boolean = false,
)
