/*
 * Swaps the percent and message arguments into reportLaunchProgress's message-first order.
 */
package com.ixvitec.online.screens.home

internal fun HomeScreen.reportIntegrityLaunchProgress(percent: Int, message: String) {
    reportLaunchProgress(message, percent)
}
