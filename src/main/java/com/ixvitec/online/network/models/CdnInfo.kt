/*
 * Pairs a numeric id with a URL; @Keep stops code shrinking from removing it.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep

@Keep
data class CdnInfo(
    val id: Int = 0,
    val url: String = ""
)
