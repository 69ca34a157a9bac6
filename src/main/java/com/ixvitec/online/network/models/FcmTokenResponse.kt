/*
 * Response model with a single status string, empty by default.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep

@Keep
data class FcmTokenResponse(
    val status: String = ""
)
