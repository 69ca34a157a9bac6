package com.ixvitec.online.core.analytics

import android.app.Application

/**
 * TikTok mobile measurement facade that forwards to the platform implementation.
 */
object TikTokTracker {
    /**
     * Single instance built with the object; initialize, trackEvent and flush all reach it.
     */
    private val platform = PlatformTikTok()

    fun initialize(application: Application) = platform.initialize(application)

    fun trackEvent(eventName: String) = platform.trackEvent(eventName)

    fun flush() = platform.flush()
}
