package com.ixvitec.online.referral

/**
 * Outcomes of one referrer read: a value, a finished read with none, or retry later.
 */
sealed interface InstallReferrerReadResult {
    data class Found(val referrer: String) : InstallReferrerReadResult
    data object FinishedWithoutValue : InstallReferrerReadResult
    data object RetryLater : InstallReferrerReadResult
}
