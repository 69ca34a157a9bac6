/*
 * Holds one referrer string; @Keep stops code shrinking from removing the class or its field.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep

@Keep
data class GpReferralRequest(
    val referrer: String,
)
