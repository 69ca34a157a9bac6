/*
 * Suspends for 1.5 seconds, then hides the shared progress overlay.
 */
package com.ixvitec.online.screens.home

import com.ixvitec.online.core.bridge.UiManager

import kotlinx.coroutines.delay

internal suspend fun HomeScreen.hideProgressAfterDelay() {
    delay(1500)
    UiManager.hideProgress()
}
