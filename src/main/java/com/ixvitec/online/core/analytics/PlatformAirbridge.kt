/*
 * Receives AirbridgeTracker's initialize and trackEvent calls; the method bodies are empty.
 */
package com.ixvitec.online.core.analytics

import android.app.Application

class PlatformAirbridge {
    fun initialize(application: Application) {}

    fun trackEvent(category: String) {}
}
