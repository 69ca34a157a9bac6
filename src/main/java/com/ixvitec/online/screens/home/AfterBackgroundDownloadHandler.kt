/*
 * Hands every download state it receives, unchanged, to navigateToPreloadOnDownload on the home
 * screen.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.download.DownloadServiceState

internal suspend fun HomeScreen.handleAfterBackgroundDownloadState(state: DownloadServiceState) {
    navigateToPreloadOnDownload(state)
}
