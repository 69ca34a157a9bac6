/*
 * Serializable message text paired with a type string for toasts.
 */
package com.ixvitec.online.core.bridge

import kotlinx.serialization.Serializable

@Serializable
data class ToastPayload(val message: String, val type: String)
