/*
 * Carries an install referrer from a single read through to delivery for a newly created account,
 * keeping progress in the store so it carries over between runs. onStart reads the referrer if
 * needed, and onAuthenticated records a new account as the target; both then try to send. The
 * state moves through readCompleted, pendingReferrer, targetAccountId and deliveryFinished, and
 * once deliveryFinished is set neither entry point reads or sends again.
 */
package com.ixvitec.online.referral

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GpReferralCoordinator(
    private val store: GpReferralStateStore,
    private val reader: InstallReferrerReader,
    private val sender: GpReferralSender,
    private val sessionProvider: ReferralSessionProvider,
    private val retryDelaysMs: List<Long> = listOf(500L, 1_500L, 3_000L),
    private val delayFunction: suspend (Long) -> Unit = { delay(it) },
    private val onReferrerResolved: (String?) -> Unit = {},
) {
    private companion object {
        const val MAX_REFERRER_LENGTH = 255
    }

    // Serializes each load-modify-save sequence from onStart and onAuthenticated so they cannot
    // interleave.
    private val mutex = Mutex()

    suspend fun onStart() {
        mutex.withLock {
            readReferrerIfNeeded()
            syncIfPossible()
        }
    }

    suspend fun onAuthenticated(accountId: Int, isNewAccount: Boolean) {
        mutex.withLock {
            val currentState = store.load()
            // A target is recorded only when the referrer is unread or was read with a value;
            // readCompleted true with pendingReferrer null means there is nothing to deliver.
            val shouldStoreTarget = isNewAccount &&
                !currentState.deliveryFinished &&
                currentState.targetAccountId == null &&
                (!currentState.readCompleted || currentState.pendingReferrer != null)

            if (shouldStoreTarget) {
                store.save(currentState.copy(targetAccountId = accountId))
            }
            syncIfPossible()
        }
    }

    private suspend fun readReferrerIfNeeded() {
        val state = store.load()
        if (state.readCompleted || state.deliveryFinished) return

        when (val result = reader.read()) {
            is InstallReferrerReadResult.Found -> {
                val pendingReferrer = result.referrer
                // An empty referrer or one longer than 255 characters counts as no referrer and
                // ends the flow for good.
                if (pendingReferrer.isEmpty() || pendingReferrer.length > MAX_REFERRER_LENGTH) {
                    finishWithoutDelivery(state)
                    onReferrerResolved(null)
                } else {
                    store.save(
                        state.copy(
                            readCompleted = true,
                            pendingReferrer = pendingReferrer,
                        ),
                    )
                    onReferrerResolved(pendingReferrer)
                }
            }

            InstallReferrerReadResult.FinishedWithoutValue -> {
                finishWithoutDelivery(state)
                onReferrerResolved(null)
            }

            // State is left unchanged, so the next onStart reads again.
            InstallReferrerReadResult.RetryLater -> Unit
        }
    }

    private suspend fun syncIfPossible() {
        val state = store.load()
        val pendingReferrer = state.pendingReferrer ?: return
        val targetAccountId = state.targetAccountId ?: return
        // Sends only while the target account is the signed-in one; otherwise a later call
        // retries.
        if (sessionProvider.currentAccountId() != targetAccountId) return

        // With three delays this gives four attempts, and no wait follows the last attempt.
        val maxAttempts = retryDelaysMs.size + 1
        repeat(maxAttempts) { attemptIndex ->
            when (sender.send(pendingReferrer)) {
                ReferralSendResult.Success,
                ReferralSendResult.PermanentFailure,
                -> {
                    // Success and permanent failure both end delivery.
                    finishDelivery(store.load())
                    return
                }

                // Returns without marking delivery finished, so a later call sends again; running
                // out of retryable attempts likewise leaves the referrer pending.
                ReferralSendResult.DeferredFailure -> return
                ReferralSendResult.RetryableFailure -> Unit
            }

            if (attemptIndex < retryDelaysMs.size) {
                delayFunction(retryDelaysMs[attemptIndex])
            }
        }
    }

    private fun finishWithoutDelivery(state: GpReferralState) {
        store.save(
            state.copy(
                readCompleted = true,
                pendingReferrer = null,
                targetAccountId = null,
                deliveryFinished = true,
            ),
        )
    }

    // Unlike finishWithoutDelivery, this leaves readCompleted as it was.
    private fun finishDelivery(state: GpReferralState) {
        store.save(
            state.copy(
                pendingReferrer = null,
                targetAccountId = null,
                deliveryFinished = true,
            ),
        )
    }
}
