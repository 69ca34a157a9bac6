package com.ixvitec.online.referral

/**
 * Loads and saves a whole GpReferralState at once instead of single fields.
 */
interface GpReferralStateStore {
    fun load(): GpReferralState
    fun save(state: GpReferralState)
}
