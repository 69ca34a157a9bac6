/*
 * Modal block for a named list whose choices arrive as one raw content string.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("list-legacy")
data class ListLegacyBlock(
    val name: String,
    val content: String,
    val maxSelect: Int? = null,
    val label: String? = null
) : ModalBlock()
