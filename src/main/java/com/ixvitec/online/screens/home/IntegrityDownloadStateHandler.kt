/*
 * Routes every download state, unchanged, to navigateToPreloadOnDownload on HomeScreen.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.download.DownloadServiceState

internal suspend fun HomeScreen.handleIntegrityDownloadState(state: DownloadServiceState) {
    navigateToPreloadOnDownload(state)
}
