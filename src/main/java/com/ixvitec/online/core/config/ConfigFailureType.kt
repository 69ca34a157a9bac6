/*
 * Categories of config load failure that ConfigFailureClassifier produces.
 */
package com.ixvitec.online.core.config

enum class ConfigFailureType {
    DNS,
    TIMEOUT,
    CONNECTION,
    TLS,
    HTTP_CLIENT,
    HTTP_SERVER,
    HTTP_OTHER,
    INVALID_RESPONSE,
    UNKNOWN,
}
