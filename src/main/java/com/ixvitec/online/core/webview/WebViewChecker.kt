/*
 * Reads the active system WebView package and rates its major version against two thresholds.
 * Below 100 is REQUIRED, below 110 is RECOMMENDED, and anything else is OK. WebViewUpdateDialog
 * uses the info and the Play Store link built here.
 */
package com.ixvitec.online.core.webview

import android.content.Context
import android.webkit.WebView

object WebViewChecker {
    /** Versiones mayores mínimas: requerida y recomendada. */
    const val MIN_REQUIRED_VERSION = 100
    const val MIN_RECOMMENDED_VERSION = 110

    data class WebViewInfo(
        val packageName: String,
        val versionName: String,
        val majorVersion: Int
    )

    /** Devuelve información del WebView actual o null si no se puede obtener. */
    fun getWebViewInfo(context: Context): WebViewInfo? {
        return try {
            // A missing package, a missing version name or any exception all give null, so callers
            // can skip the check.
            val pkg = WebView.getCurrentWebViewPackage() ?: return null
            val name = pkg.packageName
            val version = pkg.versionName ?: return null
            WebViewInfo(name, version, parseMajorVersion(version))
        } catch (_: Exception) {
            null
        }
    }

    enum class UpdateStatus { OK, RECOMMENDED, REQUIRED }

    /**
     * The lower threshold is tested first: 95 gives REQUIRED, 105 gives RECOMMENDED and 110 gives
     * OK. An unparsable version becomes 0 and so is REQUIRED.
     */
    fun getUpdateStatus(info: WebViewInfo): UpdateStatus = when {
        info.majorVersion < MIN_REQUIRED_VERSION -> UpdateStatus.REQUIRED
        info.majorVersion < MIN_RECOMMENDED_VERSION -> UpdateStatus.RECOMMENDED
        else -> UpdateStatus.OK
    }

    /** URL de la página de la app en Google Play. */
    fun getPlayStoreUrl(packageName: String): String {
        return "https://play.google.com/store/apps/details?id=$packageName"
    }

    private fun parseMajorVersion(version: String): Int {
        return try {
            // Only the text before the first dot is used: "119.0.6045.193" gives 119, while "beta"
            // or an empty string gives 0.
            version.split(".").firstOrNull()?.trim()?.toIntOrNull() ?: 0
        } catch (_: Exception) { 0 }
    }
}
