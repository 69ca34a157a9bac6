package com.ixvitec.online.core.config

/**
 * Thrown when no CDN attempt succeeded, carrying the last failure's URL, status, reason and
 * classification.
 */
class CdnUnavailableException(
    val url: String,
    val statusCode: Int?,
    val reason: String,
    val failureType: ConfigFailureType,
    val exceptionClass: String?,
) : Exception("CDN unavailable for $url: $reason")
