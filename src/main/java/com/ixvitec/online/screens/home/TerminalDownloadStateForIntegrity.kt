/*
 * Returns true only for Completed, Cancelled or Error states; any other DownloadServiceState
 * subtype yields false.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.download.DownloadServiceState

internal fun HomeScreen.isTerminalDownloadStateForIntegrity(state: DownloadServiceState): Boolean =
    state is DownloadServiceState.Completed ||
        state is DownloadServiceState.Cancelled ||
            state is DownloadServiceState.Error
