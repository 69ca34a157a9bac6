/*
 * Holds one required detail string with no default, so every instance must supply it.
 */
package com.ixvitec.online.network.models

data class LinkResponse(
    val detail: String,
)
