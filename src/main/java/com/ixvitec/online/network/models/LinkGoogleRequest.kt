/*
 * Wraps a single required id_token string in an immutable data class value.
 */
package com.ixvitec.online.network.models

data class LinkGoogleRequest(
    val id_token: String,
)
