/*
 * Modal block with serial name "table-list-legacy"; maxSelect, hasHeaders and label default to
 * null, so input JSON may omit them.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("table-list-legacy")
data class TableListLegacyBlock(
    val name: String,
    val content: String,
    val maxSelect: Int? = null,
    val hasHeaders: Boolean? = null,
    val label: String? = null,
) : ModalBlock()
