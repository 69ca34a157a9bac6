/*
 * Wraps a list of CdnInfo entries, which is empty when none are given.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep

@Keep
data class CdnsResponse(
    val cdns: List<CdnInfo> = emptyList()
)
