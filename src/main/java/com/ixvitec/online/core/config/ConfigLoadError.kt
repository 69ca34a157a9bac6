/*
 * Describes one failed config load: its endpoint, stage, failure type and optional HTTP status or
 * exception details.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class ConfigLoadError(
    val endpoint: String,
    val statusCode: Int? = null,
    val errorMessage: String? = null,
    val stage: ConfigLoadStage,
    val failureType: ConfigFailureType,
    val exceptionClass: String? = null,
)
