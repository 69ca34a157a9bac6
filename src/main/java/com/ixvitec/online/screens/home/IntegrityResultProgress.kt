package com.ixvitec.online.screens.home

internal fun HomeScreen.reportIntegrityResultProgress(isGp: Boolean, percent: Int, message: String) {
    // When isGp is true, nothing is reported and both arguments are dropped.
    if (!isGp) {
        reportLaunchProgress(message, percent)
    }
}
