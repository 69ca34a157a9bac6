/*
 * Result of character deletion, holding only a detail message string.
 */
package com.ixvitec.online.network.models

data class DeleteCharacterResponse(val detail: String)
