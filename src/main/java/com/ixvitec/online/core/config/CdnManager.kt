/*
 * Keeps an ordered list of CDN base URLs and an index to the one in use, which persists across
 * calls. setCdns must run first. tryEachCdn runs a fetch block on the active base and moves to the
 * next base after each Failure. It stops at the first Success, or throws CdnUnavailableException
 * built from the last failure once every base is used up.
 */
package com.ixvitec.online.core.config

import android.util.Log
import com.ixvitec.online.network.models.CdnInfo
import com.ixvitec.online.support.SentryContext

object CdnManager {
    private const val TAG = "CdnManager"
    @Volatile private var bases: List<String> = emptyList()
    @Volatile private var activeIndex = 0

    @Synchronized
    fun setCdns(cdns: List<CdnInfo>) {
        bases = cdns.map { normalize(it.url) }
        activeIndex = 0
        Log.d(TAG, "Loaded ${bases.size} CDN(s)")
    }

    fun hasCdns(): Boolean = bases.isNotEmpty()

    /**
     * After all bases are used up, activeIndex equals bases.size, so this falls back to the first
     * base.
     */
    fun activeBaseUrl(): String = bases.getOrNull(activeIndex) ?: bases.first()

    @Synchronized
    fun advancePast(failedBase: String): Boolean {
        // The index moves only if failedBase is still the active base, so a caller reporting a
        // base that is already stale cannot skip an untried one.
        if (activeIndex < bases.size && bases[activeIndex] == failedBase) {
            activeIndex++
            if (activeIndex < bases.size) {
                val next = bases[activeIndex]
                Log.w(TAG, "Switching to fallback CDN: $next")
                SentryContext.reportCdnFallback(failedBase, next, activeIndex)
            } else {
                Log.e(TAG, "All ${bases.size} CDN(s) exhausted")
            }
        }
        return activeIndex < bases.size
    }

    suspend fun <T> tryEachCdn(block: suspend (baseUrl: String) -> CdnFetchResult<T>): T {
        if (!hasCdns()) throw IllegalStateException("No CDNs configured")

        var lastFailure: CdnFetchResult.Failure? = null
        var currentBase = activeBaseUrl()

        while (true) {
            val result = block(currentBase)
            when (result) {
                is CdnFetchResult.Success -> return result.value
                is CdnFetchResult.Failure -> {
                    lastFailure = result
                    Log.w(TAG, "CDN attempt failed [$currentBase]: ${result.reason}")
                    if (!advancePast(currentBase)) break
                    currentBase = activeBaseUrl()
                }
            }
        }

        // The loop breaks only after recording a Failure, so this is never null here.
        val f = lastFailure!!
        throw CdnUnavailableException(
            url = f.url,
            statusCode = f.statusCode,
            reason = f.reason,
            failureType = f.failureType,
            exceptionClass = f.exceptionClass,
        )
    }

    /**
     * Adds a trailing slash only when one is missing, so "a" and "a/" both become "a/".
     */
    private fun normalize(raw: String): String =
        if (raw.endsWith("/")) raw else "$raw/"
}
