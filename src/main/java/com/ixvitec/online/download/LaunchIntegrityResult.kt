/*
 * Outcome of checking game files at launch: everything is fine, a list of files that must be
 * downloaded, or an error message.
 */
package com.ixvitec.online.download

import com.ixvitec.online.download.models.GameFileInfo

/**
 * Result of launch-time integrity check.
 */
sealed class LaunchIntegrityResult {
    object Ok : LaunchIntegrityResult()
    data class NeedsDownload(val files: List<GameFileInfo>) : LaunchIntegrityResult()
    data class Error(val message: String) : LaunchIntegrityResult()
}
