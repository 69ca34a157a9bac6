package com.ixvitec.online.core.config

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Firebase Remote Config wrapper for fallback configuration.
 *
 * Currently exposes:
 *  - [fetchFallbackApiHosts] — backup API base URLs.
 *
 * [fetchFallbackApiHosts] blocks the caller while the fetch runs.
 */
object RemoteConfigManager {

    private const val TAG = "RemoteConfigManager"

    /** Fetch timeout in seconds passed to the Remote Config settings. */
    private const val FETCH_TIMEOUT_SECONDS = 8L

    // Key for the fallback API hosts list.
    // Format: JSON array of base URLs, e.g.:
    //   ["https://api-2.example", "https://api-3.example"]
    const val KEY_FALLBACK_API_HOSTS = "fallback_api_base_urls"

    /**
     * Settings and defaults are applied once, on first use. Their async tasks are not awaited
     * here.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        Firebase.remoteConfig.apply {
            setConfigSettingsAsync(
                remoteConfigSettings {
                    // Fetch on every call, without a minimum interval.
                    minimumFetchIntervalInSeconds = 0
                    fetchTimeoutInSeconds = FETCH_TIMEOUT_SECONDS
                },
            )
            // Default: empty list.
            setDefaultsAsync(mapOf(KEY_FALLBACK_API_HOSTS to "[]"))
        }
    }

    /**
     * Return the list of fallback API base URLs stored in Remote Config,
     * or an empty list if fetching fails.
     *
     * Blocks the caller for up to [FETCH_TIMEOUT_SECONDS] + 2 seconds.
     */
    fun fetchFallbackApiHosts(): List<String> {
        return try {
            // The wait is two seconds longer than the fetch timeout, so the SDK timeout normally
            // fires first. Tasks.await throws on failure, on timeout, and when called on the main
            // thread; every case returns an empty list.
            Tasks.await(
                remoteConfig.fetchAndActivate(),
                FETCH_TIMEOUT_SECONDS + 2L,
                TimeUnit.SECONDS,
            )
            // If the key is absent from the fetched config, the "[]" default gives an empty list.
            val raw = remoteConfig.getString(KEY_FALLBACK_API_HOSTS)
            parseHosts(raw).also {
                Log.d(TAG, "Remote Config returned ${it.size} fallback API host(s)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch fallback API hosts: ${e.message}")
            emptyList()
        }
    }

    private fun parseHosts(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        return try {
            val array = JSONArray(trimmed)
            (0 until array.length())
                .map { array.optString(it).trim() }
                .filter { it.startsWith("http", ignoreCase = true) }
        } catch (_: Exception) {
            // Tolerate a plain single-URL string as well.
            if (trimmed.startsWith("http", ignoreCase = true)) listOf(trimmed) else emptyList()
        }
    }
}
