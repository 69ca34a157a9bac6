/*
 * Holds optional URLs for the terms and privacy documents.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class LegalConfig(
    val termsUrl: String?,
    val privacyUrl: String?,
)
