/*
 * Receives TikTokTracker's initialize, trackEvent and flush calls; the method bodies are empty.
 */
package com.ixvitec.online.core.analytics

import android.app.Application

class PlatformTikTok {
    fun initialize(application: Application) {}

    fun trackEvent(eventName: String) {}

    fun flush() {}
}
