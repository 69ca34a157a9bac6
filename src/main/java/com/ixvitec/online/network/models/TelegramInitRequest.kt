/*
 * Request body that pairs a device id with a conduit string.
 */
package com.ixvitec.online.network.models

data class TelegramInitRequest(
    val device_id: String,
    val conduit: String,
)
