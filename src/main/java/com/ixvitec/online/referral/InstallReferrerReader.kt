package com.ixvitec.online.referral

/**
 * Suspending source of the install referrer that reports an InstallReferrerReadResult.
 */
fun interface InstallReferrerReader {
    suspend fun read(): InstallReferrerReadResult
}
