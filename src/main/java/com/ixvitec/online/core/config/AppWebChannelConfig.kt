/*
 * Pairs an optional version number with an optional apk string.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class AppWebChannelConfig(
    val version: Int?,
    val apk: String?
)
