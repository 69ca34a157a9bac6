package com.ixvitec.online.core.analytics

import android.app.Application

/**
 * AirBridge attribution facade that forwards to the platform implementation.
 */
object AirbridgeTracker {
    /**
     * Created once with the object; every call goes through this one instance.
     */
    private val platform = PlatformAirbridge()

    fun initialize(application: Application) = platform.initialize(application)

    fun trackEvent(category: String) = platform.trackEvent(category)
}
