/*
 * Classifies a config load failure: the invalid-response flag wins, then an HTTP status code, then
 * the innermost cause of the throwable. rootExceptionClass names that innermost cause, or the
 * throwable's own class when there is none.
 */
package com.ixvitec.online.core.config

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal object ConfigFailureClassifier {
    fun classify(
        statusCode: Int? = null,
        throwable: Throwable? = null,
        invalidResponse: Boolean = false,
    ): ConfigFailureType {
        if (invalidResponse) return ConfigFailureType.INVALID_RESPONSE
        if (statusCode != null) {
            // Any status code beats the throwable: 503 gives HTTP_SERVER, 304 gives HTTP_OTHER.
            return when (statusCode) {
                in 400..499 -> ConfigFailureType.HTTP_CLIENT
                in 500..599 -> ConfigFailureType.HTTP_SERVER
                else -> ConfigFailureType.HTTP_OTHER
            }
        }

        // A null throwable ends at UNKNOWN; SocketTimeoutException and SSLException must precede
        // their supertype IOException, or they would map to CONNECTION.
        return when (throwable.rootCause()) {
            is UnknownHostException -> ConfigFailureType.DNS
            is SocketTimeoutException -> ConfigFailureType.TIMEOUT
            is ConnectException -> ConfigFailureType.CONNECTION
            is SSLException -> ConfigFailureType.TLS
            is IOException -> ConfigFailureType.CONNECTION
            else -> ConfigFailureType.UNKNOWN
        }
    }

    fun rootExceptionClass(throwable: Throwable): String =
        throwable.rootCause()?.javaClass?.simpleName ?: throwable.javaClass.simpleName

    private fun Throwable?.rootCause(): Throwable? {
        var current = this ?: return null
        val visited = mutableSetOf<Throwable>()
        // The visited set ends the walk if the cause chain loops back on itself.
        while (current.cause != null && visited.add(current)) {
            current = current.cause!!
        }
        return current
    }
}
