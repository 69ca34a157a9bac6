/*
 * Holds optional YouTube, Discord and Telegram entries, each of which may be null.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class SocialsConfig(
    val youtube: String?,
    val discord: String?,
    val telegram: String?,
)
