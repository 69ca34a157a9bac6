/*
 * Modal block describing a named list whose choices are structured options.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "list".
 */
@Serializable
@SerialName("list")
data class ListBlock(
    val name: String,
    val options: List<ListOption>,
    val maxSelect: Int? = null,
    val label: String? = null
) : ModalBlock()
