/*
 * Same single detail-string shape as LinkResponse, kept as its own distinct type.
 */
package com.ixvitec.online.network.models

data class RemoveUserResponse(
    val detail: String,
)
