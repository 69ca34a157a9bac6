/*
 * Serializable modal block carrying a rich-text value and optional label, with the serial name
 * "rich-text".
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rich-text")
data class RichTextBlock(
    val value: String,
    val label: String? = null,
) : ModalBlock()
