/*
 * Serializable modal block named "table-list", holding required rows plus an optional maxSelect,
 * column headers and label.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each nullable field defaults to null, so serialized input may omit it; name and rows have no
 * default and must always be present.
 */
@Serializable
@SerialName("table-list")
data class TableListBlock(
    val name: String,
    val maxSelect: Int? = null,
    val headers: List<String>? = null,
    val rows: List<TableListRow>,
    val label: String? = null,
) : ModalBlock()
