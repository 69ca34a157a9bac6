/*
 * Models the outcome of one CDN attempt: a Success with its value, or a Failure with its URL,
 * status code and reason.
 */
package com.ixvitec.online.core.config

sealed interface CdnFetchResult<out T> {
    data class Success<T>(val value: T) : CdnFetchResult<T>
    data class Failure(
        val url: String,
        val statusCode: Int?,
        val reason: String,
        val failureType: ConfigFailureType = ConfigFailureClassifier.classify(statusCode),
        val exceptionClass: String? = null,
    ) : CdnFetchResult<Nothing>
}
