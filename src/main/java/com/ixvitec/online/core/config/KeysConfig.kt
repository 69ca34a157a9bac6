/*
 * Holds optional keys: a Sentry value and a Google web client ID.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class KeysConfig(
    val sentry: String?,
    val googleWebClientId: String?,
)
