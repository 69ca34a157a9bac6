/*
 * Modal block with serial name "text", holding a value string and an optional label.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("text")
data class TextBlock(
    val value: String,
    val label: String? = null,
) : ModalBlock()
