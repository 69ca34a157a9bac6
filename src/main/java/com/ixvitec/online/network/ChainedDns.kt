/*
 * Resolves a hostname by trying each wrapped resolver in order and returning the first non-empty
 * set of public addresses. A resolver that throws, or whose results are all loopback, wildcard,
 * link-local, site-local or multicast, counts as failed and the next one is tried. The last
 * failure is rethrown, and each fallback is logged and recorded as a Sentry breadcrumb.
 */
package com.ixvitec.online.network

import android.util.Log

import io.sentry.Sentry

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class ChainedDns(private vararg val delegates: Dns) : Dns {

    companion object {
        private const val TAG = "ChainedDns"
    }

    override fun lookup(hostname: String): List<InetAddress> {
        var lastException: Exception? = null
        for ((index, delegate) in delegates.withIndex()) {
            try {
                val addresses = delegate.lookup(hostname)
                // Keep only publicly routable addresses
                val routable = addresses.filter { it.isRoutablePublic() }
                if (routable.isEmpty()) {
                    throw UnknownHostException("$hostname resolved only to non-routable addresses")
                }
                if (index > 0) {
                    Log.d(TAG, "DNS fallback succeeded for $hostname via delegate #$index")
                }
                return routable
            } catch (e: Exception) {
                lastException = e
                if (index < delegates.size - 1) {
                    Log.d(TAG, "DNS delegate #$index failed for $hostname, trying next: ${e.message}")
                    Sentry.addBreadcrumb("DNS delegate #$index failed for $hostname, trying next")
                }
            }
        }
        // Reached only when every delegate failed; with no delegates at all, lastException is null
        // and a bare UnknownHostException is thrown.
        throw lastException ?: UnknownHostException(hostname)
    }

    private fun InetAddress.isRoutablePublic(): Boolean {
        return !isLoopbackAddress &&
            !isAnyLocalAddress &&
            !isLinkLocalAddress &&
            !isSiteLocalAddress &&
            !isMulticastAddress
    }
}
