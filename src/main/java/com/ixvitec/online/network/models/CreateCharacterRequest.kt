/*
 * Request body naming server, character name, sex code and skin id.
 */
package com.ixvitec.online.network.models

data class CreateCharacterRequest(val server_id: Int, val name: String, val sex: Int, val skin_id: Int)
