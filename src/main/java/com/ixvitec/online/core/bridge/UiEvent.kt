/*
 * Closed set of UI commands that UiManager emits: toasts, forward and back navigation, store
 * patches keyed by routing name, and opening or closing a modal.
 */
package com.ixvitec.online.core.bridge

import com.ixvitec.online.core.modal.ModalPayload
import kotlinx.serialization.json.JsonElement

sealed class UiEvent {
    data class ShowToast(val payload: ToastPayload) : UiEvent()
    data class Navigate(val route: String) : UiEvent()
    object NavigateBack : UiEvent()
    data class SetStore(val routing: String, val payload: JsonElement) : UiEvent()
    data class ShowModal(val payload: ModalPayload) : UiEvent()
    object CloseModal : UiEvent()
}
