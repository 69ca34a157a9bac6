/*
 * Discord login start reply, holding the authorize URL as a string.
 */
package com.ixvitec.online.network.models

data class DiscordInitResponse(val authorize_url: String)
