package com.ixvitec.online.screens.home

internal fun HomeScreen.reportIntegrityResultProgress(silent: Boolean, percent: Int, message: String) {
    // When silent is true, nothing is reported and both arguments are dropped.
    if (!silent) {
        reportLaunchProgress(message, percent)
    }
}
