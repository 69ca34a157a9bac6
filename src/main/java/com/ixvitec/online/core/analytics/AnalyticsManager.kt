/*
 * Sends each campaign or funnel event at most once per install to Firebase Analytics,
 * AirbridgeTracker and TikTokTracker, and only when the install was attributed to a referral.
 * recordInstallReferrer stores that attribution a single time in private SharedPreferences. Every
 * public logger, logCampaignEvent and checkPlaytimeMilestones all go through logOnce, which checks
 * the event's "sent" flag and the referral flag before sending and then sets the "sent" flag. An
 * event dropped as ineligible leaves its flag unset, so a later call can still send it.
 */
package com.ixvitec.online.core.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Marketing campaign events sent to Firebase Analytics.
 *
 * Events are gated behind install attribution. Only these explicit campaign/funnel
 * events are forwarded to Analytics, AirBridge and TikTok.
 */
object AnalyticsManager {
    private const val TAG = "AnalyticsManager"
    private const val PREFS_NAME = "ixvitec_analytics"

    /** Set once the install referrer has been resolved (one-time per install). */
    private const val KEY_REFERRER_RESOLVED = "marketing_referrer_resolved"

    /** True when the install came through a referral. */
    private const val KEY_CAME_VIA_REFERRAL = "marketing_came_via_referral"

    const val EVENT_GAME_CACHE_DOWNLOADED = "game_cache_downloaded"
    const val EVENT_CEF_DOWNLOADED = "cef_downloaded"
    const val EVENT_CHARACTER_CREATED = "character_created"
    const val EVENT_START_GAME = "start_game"
    const val EVENT_FIRST_SPAWN = "first_spawn"
    const val EVENT_FIFTEEN_MIN_GAME = "fifteen_min_game"
    const val EVENT_ONE_HOUR_GAME = "one_hour_game"

    /**
     * Each event name maps to its "sent" flag key; logOnce returns silently for names missing
     * here, and logCampaignEvent uses this map to reject unknown names.
     */
    private val ONCE_EVENT_KEYS = mapOf(
        EVENT_GAME_CACHE_DOWNLOADED to "evt_game_cache_downloaded_sent",
        EVENT_CEF_DOWNLOADED to "evt_cef_downloaded_sent",
        EVENT_CHARACTER_CREATED to "evt_character_created_sent",
        EVENT_START_GAME to "evt_start_game_sent",
        EVENT_FIRST_SPAWN to "evt_first_spawn_sent",
        EVENT_FIFTEEN_MIN_GAME to "evt_fifteen_min_game_sent",
        EVENT_ONE_HOUR_GAME to "evt_one_hour_game_sent"
    )

    /**
     * Thresholds are 900 and 3600 seconds, compared with >= in checkPlaytimeMilestones.
     */
    private const val FIFTEEN_MIN_SECONDS = 15 * 60
    private const val ONE_HOUR_SECONDS = 60 * 60

    /**
     * Matched as substrings of the lowercased referrer; any match means the install did not come
     * via referral.
     */
    private val ORGANIC_REFERRER_MARKERS = listOf("utm_medium=organic")

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Persists the install attribution once the install referrer resolves.
     * Later calls are ignored.
     */
    @Synchronized
    fun recordInstallReferrer(context: Context, referrer: String?) {
        val prefs = prefs(context)
        // The resolved flag makes attribution write-once, and the @Synchronized lock makes a
        // concurrent second call see it and return.
        if (prefs.getBoolean(KEY_REFERRER_RESOLVED, false)) return
        val viaReferral = isReferralReferrer(referrer)
        prefs.edit()
            .putBoolean(KEY_CAME_VIA_REFERRAL, viaReferral)
            .putBoolean(KEY_REFERRER_RESOLVED, true)
            .apply()
        Log.d(TAG, "Install referrer resolved: viaReferral=$viaReferral")
    }

    private fun isReferralReferrer(referrer: String?): Boolean {
        // Null or blank means not a referral. For example, "utm_source=x&utm_medium=organic" gives
        // false, while "utm_source=ads" gives true.
        val normalized = referrer?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        val lower = normalized.lowercase()
        return ORGANIC_REFERRER_MARKERS.none { marker -> lower.contains(marker) }
    }

    private fun isMarketingEligible(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CAME_VIA_REFERRAL, false)

    fun logGameCacheDownloaded(context: Context) {
        logOnce(context, EVENT_GAME_CACHE_DOWNLOADED)
    }

    fun logCefDownloaded(context: Context) {
        logOnce(context, EVENT_CEF_DOWNLOADED)
    }

    fun logCharacterCreated(context: Context) {
        logOnce(context, EVENT_CHARACTER_CREATED)
    }

    fun logStartGame(context: Context) {
        logOnce(context, EVENT_START_GAME)
    }

    /** Logs a known campaign event by name; unknown names are ignored. */
    fun logCampaignEvent(context: Context, eventName: String) {
        if (!ONCE_EVENT_KEYS.containsKey(eventName)) {
            Log.w(TAG, "Ignoring unknown campaign event: $eventName")
            return
        }
        logOnce(context, eventName)
    }

    /**
     * Both milestones are checked on every call, so callers can pass a growing total repeatedly.
     * For example, 4000 sends both once, and 600 sends neither.
     */
    fun checkPlaytimeMilestones(context: Context, totalPlaytimeSeconds: Int) {
        if (totalPlaytimeSeconds >= FIFTEEN_MIN_SECONDS) {
            logOnce(context, EVENT_FIFTEEN_MIN_GAME)
        }
        if (totalPlaytimeSeconds >= ONE_HOUR_SECONDS) {
            logOnce(context, EVENT_ONE_HOUR_GAME)
        }
    }

    @Synchronized
    private fun logOnce(context: Context, eventName: String) {
        val key = ONCE_EVENT_KEYS[eventName] ?: return
        val prefs = prefs(context)
        // The sent check comes before eligibility, and an ineligible return writes nothing, so the
        // event can still fire once attribution is recorded.
        if (prefs.getBoolean(key, false)) return
        if (!isMarketingEligible(context)) {
            Log.d(TAG, "Skipping campaign event (not eligible): $eventName")
            return
        }
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent(eventName, Bundle())
        AirbridgeTracker.trackEvent(eventName)
        TikTokTracker.trackEvent(eventName)
        // The flag is set only after all three dispatches return; if one throws, the flag stays
        // unset.
        prefs.edit().putBoolean(key, true).apply()
        Log.d(TAG, "Campaign event sent: $eventName")
    }
}
