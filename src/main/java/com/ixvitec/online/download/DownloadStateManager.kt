/*
 * Holds one process-wide download state that starts at Idle. Producers replace it through the set
 * functions, and observers collect it from the read-only downloadState flow.
 */
package com.ixvitec.online.download

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Менеджер для управления состояниями загрузки.
 */
object DownloadStateManager {
    private val _downloadState = MutableStateFlow<DownloadServiceState>(DownloadServiceState.Idle)
    /**
     * Exposed read-only, so only this object's setters can change the state.
     */
    val downloadState: StateFlow<DownloadServiceState> = _downloadState.asStateFlow()

    fun setIdle() {
        _downloadState.value = DownloadServiceState.Idle
    }

    fun setVerifying(message: String, progress: Int) {
        _downloadState.value = DownloadServiceState.Verifying(message, progress)
    }

    fun setDownloading(mainMessage: String, additionalMessage: String, progress: Int) {
        // Each call builds a new data class instance, and StateFlow skips values equal to the
        // current one, so repeating an identical message and progress emits nothing new.
        _downloadState.value =
            DownloadServiceState.Downloading(mainMessage, additionalMessage, progress)
    }

    fun setCompleted() {
        _downloadState.value = DownloadServiceState.Completed
    }

    fun setCancelled() {
        _downloadState.value = DownloadServiceState.Cancelled
    }

    fun setError(message: String) {
        _downloadState.value = DownloadServiceState.Error(message)
    }
}
