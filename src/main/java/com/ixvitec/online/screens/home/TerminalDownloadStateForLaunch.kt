/*
 * Applies the same three-state test as the integrity check: Completed, Cancelled or Error return
 * true.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.download.DownloadServiceState

internal fun HomeScreen.isTerminalDownloadStateForLaunch(state: DownloadServiceState): Boolean =
    state is DownloadServiceState.Completed ||
        state is DownloadServiceState.Cancelled ||
            state is DownloadServiceState.Error
