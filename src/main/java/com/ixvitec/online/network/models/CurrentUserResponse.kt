/*
 * Current user data carrying only the donate balance, defaulting to zero.
 */
package com.ixvitec.online.network.models

data class CurrentUserResponse(val donate: Long = 0L)
