/*
 * Holds one status string whose default lets the class be built with no arguments.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep

@Keep
data class GpReferralResponse(
    val status: String = "",
)
