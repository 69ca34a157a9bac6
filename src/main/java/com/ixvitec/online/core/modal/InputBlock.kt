/*
 * Describes a text input block as a serializable ModalBlock subtype; when ModalBlock is serialized
 * polymorphically, the serial name "input" marks the type.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except name defaults to null, so input that omits those fields still decodes.
 */
@Serializable
@SerialName("input")
data class InputBlock(
    val name: String,
    val placeholder: String? = null,
    val maxLength: Int? = null,
    val isNum: Boolean? = null,
    val isMoney: Boolean? = null,
    val isPassword: Boolean? = null,
    val label: String? = null,
    val min: Int? = null,
    val max: Int? = null,
) : ModalBlock()
