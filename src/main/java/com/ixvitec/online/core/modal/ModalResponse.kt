package com.ixvitec.online.core.modal

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The page's answer to a modal: the pressed button's id, kept as sent (1 or "1"), and the
 * values of the modal's inputs.
 */
data class ModalResponse(
    val buttonId: JsonElement,
    val values: JsonObject,
)
