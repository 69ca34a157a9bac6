package com.ixvitec.online.referral

/**
 * Outcome of sending a referrer: success, or a failure classed as retryable, permanent or
 * deferred.
 */
sealed interface ReferralSendResult {
    data object Success : ReferralSendResult
    data object RetryableFailure : ReferralSendResult
    data object PermanentFailure : ReferralSendResult
    data object DeferredFailure : ReferralSendResult
}
