/*
 * Reports whether the active network can reach the internet: it asks ConnectivityManager for the
 * active network's capabilities and requires both INTERNET and VALIDATED, returning false when the
 * service or the capabilities are missing.
 */
package com.ixvitec.online.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    /** True when the active network has internet that the system has validated. */
    fun hasValidatedInternet(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
