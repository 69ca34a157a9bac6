/*
 * Shows an AlertDialog with hard-coded Ukrainian text that asks the user to update the WebView
 * described by WebViewChecker. In required mode it cannot be cancelled and offers only the update
 * button. In recommended mode it also has a continue button and can be dismissed by back or an
 * outside tap. The update button opens the Play Store page for the WebView's own package.
 */
package com.ixvitec.online.core.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/**
 * Diálogo para instar a actualizar WebView (obligatorio o recomendado).
 */
object WebViewUpdateDialog {

    fun show(
        context: Context,
        info: WebViewChecker.WebViewInfo,
        required: Boolean
    ) {
        val title = if (required) "Оновлення обов'язкове" else "Рекомендується оновити WebView"
        val message = buildString {
            append("Поточна версія Android System WebView: ${info.versionName}\n\n")
            if (required) {
                append("Версія надто застаріла — застосунок не може коректно працювати. Будь ласка, оновіть WebView через Google Play.")
            } else {
                append("Версія застаріла і може вплинути на стабільність застосунку. Рекомендуємо оновити WebView через Google Play.")
            }
        }
        // The context must be able to host a dialog, such as an Activity. setCancelable(!required)
        // ties dismissal by back or an outside tap to the recommended case only.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!required)
            .setPositiveButton("Оновити") { _, _ ->
                openPlayStore(context, info.packageName)
            }
            .apply {
                if (!required) {
                    setNegativeButton("Продовжити") { d, _ -> d.dismiss() }
                }
            }
            .show()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the first attempt work even when context is not an Activity.
     */
    private fun openPlayStore(context: Context, packageName: String) {
        val url = WebViewChecker.getPlayStoreUrl(packageName)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // Fallback: reintentar sin FLAG_ACTIVITY_NEW_TASK. If no app opens the link either,
            // the click does nothing rather than crash the app.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }
}
