/*
 * Identifies which character to delete by server id and character id.
 */
package com.ixvitec.online.network.models

data class DeleteCharacterRequest(val server_id: Int, val character_id: Int)
