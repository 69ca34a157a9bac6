package com.ixvitec.online.core.config

/**
 * Thrown once every API host failed; carries the last failed attempt's fields, like
 * [CdnUnavailableException].
 */
class ApiUnavailableException(
    val url: String,
    val statusCode: Int?,
    val reason: String,
    val failureType: ConfigFailureType,
    val exceptionClass: String?,
) : Exception("API unavailable for $url: $reason")
