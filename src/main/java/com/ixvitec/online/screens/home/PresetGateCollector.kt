/*
 * Clears the screen's launch preset gate whenever the observed route becomes home or settings;
 * null and other routes leave it unchanged.
 */
package com.ixvitec.online.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class PresetGateCollector(
    private val screen: HomeScreen
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == "launcher/main/home" || value == "launcher/main/settings") {
            screen.isPresetGateForLaunch = false
        }
    }
}
