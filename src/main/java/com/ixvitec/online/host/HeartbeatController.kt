/*
 * Launches a coroutine in the given scope that loops until the scope is cancelled. While the API
 * has a session, each pass reports the current download state as "downloading" or "idle". Each
 * call to start launches one more loop.
 */
package com.ixvitec.online.host

import android.util.Log
import com.ixvitec.online.download.DownloadServiceState
import com.ixvitec.online.download.DownloadStateManager
import com.ixvitec.online.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sends periodic heartbeats to the API to keep the session alive.
 */
class HeartbeatController(
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "HeartbeatController"
        private const val INTERVAL_MS = 90_000L
    }

    fun start() {
        scope.launch {
            while (isActive) {
                try {
                    if (api.hasSession()) {
                        val serviceState = DownloadStateManager.downloadState.value
                        // Downloading and Verifying both map to "downloading"; every other
                        // DownloadServiceState maps to "idle".
                        val status = when (serviceState) {
                            is DownloadServiceState.Downloading,
                            is DownloadServiceState.Verifying -> "downloading"
                            else -> "idle"
                        }
                        api.sendHeartbeat(status).onFailure { e ->
                            Log.w(TAG, "Heartbeat failed: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send heartbeat", e)
                }

                // The delay sits outside the try, so the 90-second wait follows every pass:
                // success, failure, or no session.
                delay(INTERVAL_MS)
            }
        }
    }
}
