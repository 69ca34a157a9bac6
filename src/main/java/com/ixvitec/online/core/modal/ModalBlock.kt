package com.ixvitec.online.core.modal

import kotlinx.serialization.Serializable

/**
 * Represents a block of content that can be rendered within a modal.
 * This is a sealed class, meaning all possible block types must be known at compile time.
 */
@Serializable
sealed class ModalBlock
