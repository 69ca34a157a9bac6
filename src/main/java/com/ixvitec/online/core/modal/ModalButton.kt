package com.ixvitec.online.core.modal

import kotlinx.serialization.Serializable

// Represents a button to be displayed in the modal.
@Serializable
data class ModalButton(
    val id: Int,
    val color: String,
    val children: String
)
