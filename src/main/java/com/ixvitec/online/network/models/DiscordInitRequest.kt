/*
 * Discord login start request carrying the device id and conduit strings.
 */
package com.ixvitec.online.network.models

data class DiscordInitRequest(val device_id: String, val conduit: String)
