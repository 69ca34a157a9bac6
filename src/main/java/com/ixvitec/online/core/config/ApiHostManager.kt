package com.ixvitec.online.core.config

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The API base URLs: the primary one, then the fallbacks from Remote Config. Each base ends in
 * "/", so a relative path can be appended directly.
 */
object ApiHostManager {
    private const val TAG = "ApiHostManager"

    /** JVM system property that replaces the primary base URL (runs and tests point it here). */
    const val BASE_URL_PROPERTY = "ixvitec.api.baseUrl"
    private const val DEFAULT_BASE_URL = "https://api.example/"

    private val primary: String by lazy { normalize(System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL) }
    @Volatile private var bases: List<String> = emptyList()
    @Volatile private var activeIndex = 0

    fun primaryBaseUrl(): String = primary

    fun primaryHost(): String = primary.toHttpUrlOrNull()?.host.orEmpty()

    /** Once every base has been exhausted, this returns the primary base again. */
    fun activeBaseUrl(): String = bases.getOrNull(activeIndex) ?: primary

    @Synchronized
    fun resetToPrimary() {
        bases = listOf(primary)
        activeIndex = 0
    }

    /** Keeps the primary first and the active index where it is. */
    @Synchronized
    fun setFallbacks(urls: List<String>) {
        bases = (listOf(primary) + urls.map(::normalize)).distinct()
        Log.d(TAG, "Loaded ${bases.size - 1} fallback API host(s)")
    }

    /**
     * Moves past failedBase only while it is still the active base, so several callers failing on
     * the same base advance it once. Returns true while an untried base remains.
     */
    @Synchronized
    fun advancePast(failedBase: String): Boolean {
        if (bases.isEmpty()) bases = listOf(primary)
        if (activeIndex < bases.size && bases[activeIndex] == failedBase) {
            activeIndex++
            if (activeIndex < bases.size) {
                Log.w(TAG, "Switching to fallback API host: ${bases[activeIndex]}")
            } else {
                Log.e(TAG, "All ${bases.size} API host(s) exhausted")
            }
        }
        return activeIndex < bases.size
    }

    private fun normalize(raw: String): String = if (raw.endsWith("/")) raw else "$raw/"
}
