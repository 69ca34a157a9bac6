/*
 * Suspending call that submits a referrer string and classifies the outcome.
 */
package com.ixvitec.online.referral

fun interface GpReferralSender {
    suspend fun send(referrer: String): ReferralSendResult
}
