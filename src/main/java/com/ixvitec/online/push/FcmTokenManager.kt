/*
 * Sends the device's FCM token to the backend and withdraws it, keyed by a per-installation UUID
 * kept in private shared preferences. Both registration entry points go ahead only when stored
 * tokens exist and notifications are enabled. They then hand off to registerToken, which calls the
 * API on a background scope. Registration and unregistration both hold one mutex, so their server
 * calls never overlap.
 */
package com.ixvitec.online.push

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.network.ApiService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object FcmTokenManager {

    private const val TAG = "FcmTokenManager"
    private const val PREFS_NAME = "ixvitec_push"
    private const val KEY_INSTALLATION_ID = "installation_id"
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    fun syncCurrentToken(context: Context) {
        val appContext = context.applicationContext
        if (!TokenStorage.hasTokens(appContext) || !SettingsStorage.isNotificationsEnabled(appContext)) {
            return
        }
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> registerToken(appContext, token) }
            .addOnFailureListener { e -> Log.w(TAG, "Failed to obtain FCM token", e) }
    }

    fun onNewToken(context: Context, token: String) {
        val appContext = context.applicationContext
        if (!TokenStorage.hasTokens(appContext) || !SettingsStorage.isNotificationsEnabled(appContext)) {
            return
        }
        registerToken(appContext, token)
    }

    suspend fun unregisterCurrentInstallation(context: Context): Result<Unit> {
        val appContext = context.applicationContext
        // With no stored tokens there is nothing to withdraw, so this reports success without a
        // network call.
        if (!TokenStorage.hasTokens(appContext)) return Result.success(Unit)

        return syncMutex.withLock {
            ApiService(appContext).unregisterFcmToken(installationId(appContext))
        }
    }

    private fun registerToken(context: Context, token: String) {
        // Blank tokens are dropped before any coroutine is launched or installation id is created.
        if (token.isBlank()) return

        scope.launch {
            syncMutex.withLock {
                val result = ApiService(context).registerFcmToken(token, installationId(context))
                result.onSuccess {
                    Log.d(TAG, "FCM token synchronized")
                }.onFailure { error ->
                    Log.w(TAG, "Failed to synchronize FCM token", error)
                }
            }
        }
    }

    private fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Fast path: an id that is already stored is returned without taking the lock.
        preferences.getString(KEY_INSTALLATION_ID, null)?.let { return it }

        // Re-check under the lock so only one id is ever generated and stored.
        return synchronized(this) {
            preferences.getString(KEY_INSTALLATION_ID, null) ?: run {
                val generated = UUID.randomUUID().toString()
                // commit = true writes synchronously, so the id is saved before the lock is
                // released and a caller waiting on the lock finds it.
                preferences.edit(commit = true) { putString(KEY_INSTALLATION_ID, generated) }
                generated
            }
        }
    }
}
