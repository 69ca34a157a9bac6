package com.ixvitec.online.referral

/**
 * Immutable progress snapshot, and its defaults match what an empty preferences store loads.
 */
data class GpReferralState(
    val readCompleted: Boolean = false,
    val pendingReferrer: String? = null,
    val targetAccountId: Int? = null,
    val deliveryFinished: Boolean = false
)
