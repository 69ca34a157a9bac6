/*
 * Serializable push-token registration body where platform defaults to "android", and app variant
 * and launcher version stay null unless the caller supplies them.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class FcmTokenRequest(
    val token: String,
    val installation_id: String,
    val platform: String = "android",
    val app_variant: String? = null,
    val launcher_version: String? = null
)
