/*
 * Immutable pair of device_id and conduit strings, with equality and copy generated by the data
 * class.
 */
package com.ixvitec.online.network.models

data class GuestAuthRequest(
    val device_id: String,
    val conduit: String,
)
