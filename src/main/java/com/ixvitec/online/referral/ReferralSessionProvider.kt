package com.ixvitec.online.referral

/**
 * Supplies the signed-in account id, or null when no account is signed in.
 */
fun interface ReferralSessionProvider {
    fun currentAccountId(): Int?
}
