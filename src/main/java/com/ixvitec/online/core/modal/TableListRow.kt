/*
 * One table row: an integer id plus its column values kept as untyped JSON elements.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TableListRow(
    val id: Int,
    val cols: List<JsonElement>,
)
