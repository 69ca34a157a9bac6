/*
 * Checks that GpReferralCoordinator keeps the referrer until a send succeeds for the bound
 * account. The sender fails once and then succeeds. After two start-and-authenticate rounds,
 * exactly those two sends must have happened.
 */
package com.ixvitec.online.referral

import com.ixvitec.online.LauncherTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GpReferralCoordinatorTest : LauncherTestBase() {

    @Test
    fun foundReferrerIsSentOnceForTheBoundAccountAfterARetryableFailure() {
        val sent = mutableListOf<String>()
        // Answers are taken in order; a third send would empty the deque and removeFirst would
        // throw.
        val answers = ArrayDeque(listOf(ReferralSendResult.RetryableFailure, ReferralSendResult.Success))
        // The launcher's own coordinator has already settled this install's stored state.
        app.getSharedPreferences("gp_referral", 0).edit().clear().commit()
        // An empty delayFunction makes retry waits take no time.
        val coordinator = GpReferralCoordinator(
            store = GpReferralPreferencesStore(app),
            reader = { InstallReferrerReadResult.Found("utm_source=friend") },
            sender = { referrer -> sent += referrer; answers.removeFirst() },
            sessionProvider = { 42 },
            delayFunction = {},
        )
        runBlocking {
            coordinator.onStart()
            coordinator.onAuthenticated(42, isNewAccount = true)
            coordinator.onStart()
            coordinator.onAuthenticated(42, isNewAccount = true)
        }
        assertEquals(listOf("utm_source=friend", "utm_source=friend"), sent)
    }
}
