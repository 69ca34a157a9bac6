/*
 * Process-wide entry point that builds a single referral coordinator on first use and runs its
 * startup and sign-in steps on a background coroutine scope. Both public calls share that
 * coordinator and return at once, leaving the work to launched coroutines whose failures are only
 * logged. The coordinator is built from the application context, with the preferences store, the
 * platform reader, the API sender, the token-based session lookup and the analytics callback wired
 * in.
 */
package com.ixvitec.online.referral

import android.content.Context
import android.util.Log
import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object GpReferralManager {
    private const val TAG = "GpReferralManager"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls, and the IO
     * dispatcher suits the blocking preference commit.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile lets the unlocked read in getOrCreate see a coordinator published by another
     * thread.
     */
    @Volatile
    private var coordinator: GpReferralCoordinator? = null

    fun initialize(context: Context) {
        val manager = getOrCreate(context)
        scope.launch {
            // runCatching turns any thrown error into a warning log, so callers never see startup
            // failures.
            runCatching { manager.onStart() }
                .onFailure { Log.w(TAG, "Install referrer startup sync failed", it) }
        }
    }

    fun onAuthenticated(context: Context, accountId: Int, isNew: Boolean) {
        val manager = getOrCreate(context)
        scope.launch {
            runCatching { manager.onAuthenticated(accountId, isNew) }
                .onFailure { Log.w(TAG, "Install referrer auth sync failed", it) }
        }
    }

    /**
     * Fast path skips the lock once a coordinator exists, and the re-check under the lock means
     * racing callers build only one.
     */
    private fun getOrCreate(context: Context): GpReferralCoordinator {
        coordinator?.let { return it }
        return synchronized(this) {
            coordinator ?: createCoordinator(context.applicationContext).also { coordinator = it }
        }
    }

    private fun createCoordinator(context: Context): GpReferralCoordinator {
        val apiService = ApiService(context)
        return GpReferralCoordinator(
            store = GpReferralPreferencesStore(context),
            reader = PlatformInstallReferrerReader(context),
            sender = apiService::submitGpReferral,
            sessionProvider = {
                // A negative id means no account is signed in
                TokenStorage.getAccountId(context)
                    .takeIf { it >= 0 }
            },
            onReferrerResolved = { referrer ->
                AnalyticsManager.recordInstallReferrer(context, referrer)
            }
        )
    }
}
