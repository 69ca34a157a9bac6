/*
 * Result of character creation: account id plus a detail message string.
 */
package com.ixvitec.online.network.models

data class CreateCharacterResponse(val account_id: Int, val detail: String)
