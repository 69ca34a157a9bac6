/*
 * Groups optional release and debug channel entries under one object.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class AppWebConfig(
    val release: AppWebChannelConfig?,
    val debug: AppWebChannelConfig?
)
