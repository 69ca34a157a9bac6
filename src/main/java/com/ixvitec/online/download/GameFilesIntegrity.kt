/*
 * Wraps a single FileVerificationManager built once from the application context and hash DAO, and
 * runs launch verification through it. initialize must run before verifyBeforeLaunch, or the check
 * throws IllegalStateException.
 */
package com.ixvitec.online.download

import android.content.Context
import android.util.Log
import com.ixvitec.online.download.database.dao.FileHashDao

object GameFilesIntegrity {
    const val BYPASS_INTEGRITY = false
    private const val TAG = "GameFilesIntegrity"
    private lateinit var fileVerificationManager: FileVerificationManager

    fun initialize(context: Context, fileHashDao: FileHashDao) {
        // Repeat calls return early, so the first context and DAO passed stay in use.
        if (::fileVerificationManager.isInitialized) return
        fileVerificationManager =
            FileVerificationManager(context.applicationContext, fileHashDao)
        Log.d(TAG, "GameFilesIntegrity initialized")
    }

    /**
     * Проверяет данные для всех запускаемых файлов.
     */
    suspend fun verifyBeforeLaunch(
        onProgress: (suspend (progress: Int, message: String) -> Unit)? = null
    ): LaunchIntegrityResult {
        checkInitialized()
        // A null callback becomes a no-op lambda, so the manager always receives one.
        return fileVerificationManager.verifyForLaunch(onProgress ?: { _, _ -> })
    }

    private fun checkInitialized() {
        check(::fileVerificationManager.isInitialized) { "GameFilesIntegrity is not initialized" }
    }
}
