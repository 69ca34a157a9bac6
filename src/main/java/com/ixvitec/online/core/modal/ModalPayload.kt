package com.ixvitec.online.core.modal

import kotlinx.serialization.Serializable

/**
 * The root payload for a modal.
 * @param title An optional title for the modal.
 * @param blocks A list of content blocks to render.
 * @param buttons A list of buttons to display.
 */
@Serializable
data class ModalPayload(
    val title: String? = null,
    val blocks: List<ModalBlock>,
    val buttons: List<ModalButton>
)
