/*
 * One selectable list entry: a numeric id plus its display label.
 */
package com.ixvitec.online.core.modal

import kotlinx.serialization.Serializable

@Serializable
data class ListOption(
    val id: Int,
    val label: String
)
