/*
 * Adapts HomeScreen to a FlowCollector, so each emitted download state reaches handleDownloadState
 * in emission order.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.download.DownloadServiceState

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStateCollector(
    private val screen: HomeScreen
) : FlowCollector<DownloadServiceState> {
    override suspend fun emit(value: DownloadServiceState) {
        screen.handleDownloadState(value)
    }
}
