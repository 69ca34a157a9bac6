/*
 * Lists the phases a download can be in (idle, verifying, downloading, completed, cancelled or
 * failed), carrying whatever message and progress number each phase reports.
 */
package com.ixvitec.online.download

sealed class DownloadServiceState {
    object Idle : DownloadServiceState()
    data class Verifying(val message: String, val progress: Int) : DownloadServiceState()
    data class Downloading(
        val mainMessage: String,
        val additionalMessage: String,
        val progress: Int
    ) : DownloadServiceState()

    object Completed : DownloadServiceState()
    object Cancelled : DownloadServiceState()
    data class Error(val message: String) : DownloadServiceState()
}
