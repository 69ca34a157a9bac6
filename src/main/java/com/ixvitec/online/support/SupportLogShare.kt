/*
 * Shares log files with other apps through a FileProvider share chooser. openChooser sends an
 * existing zip with a short device description. shareFile takes a path and is static for Java
 * callers; it copies the file into support_logs under the app's external files dir, then launches
 * the chooser on the UI thread. Both paths end in shareLocalFile, which builds an ACTION_SEND
 * intent for a content URI with a read grant.
 */
package com.ixvitec.online.support

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * Передача zip або іншого файлу через FileProvider.
 */
object SupportLogShare {

    private const val TAG = "SupportLogShare"

    /** Поділитися вже готовим zip (наприклад, з [SupportLogBundle.createZip]). */
    fun openChooser(activity: Activity, zipFile: File) {
        // Two lines, for example "Android: 14 (API 34)" on the second.
        val body =
            buildString {
                appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            }
        // No copy is made here, so the zip must already lie under a FileProvider root, and the
        // caller must be on the UI thread.
        shareLocalFile(
            activity = activity,
            file = zipFile,
            mime = "application/zip",
            subject = "Ixvitec logs 1.8.0-web (180)",
            body = body,
            chooserTitle = "Надіслати логи",
        )
    }

    /**
     * Копіює файл у external-files-dir/support_logs і відкриває chooser у UI-потоці.
     *
     * Повертає false, якщо файл відсутній або порожній, чи якщо копіювання не вдалося.
     */
    @JvmStatic
    fun shareFile(
        activity: Activity,
        absolutePath: String,
        mime: String,
        subject: String,
        body: String,
        chooserTitle: String,
    ): Boolean =
        try {
            val src = File(absolutePath)
            // Both missing and zero-length files are rejected before any copy is made.
            if (!src.exists() || src.length() == 0L) {
                Log.e(TAG, "shareFile: file missing or empty: $absolutePath")
                false
            } else {
                // getExternalFilesDir returns null when shared storage is unavailable.
                val externalDir = activity.getExternalFilesDir(null)
                if (externalDir == null) {
                    Log.e(TAG, "shareFile: external files dir unavailable")
                    false
                } else {
                    // Copy into external-files-dir/support_logs so FileProvider can serve it.
                    val outDir = File(externalDir, "support_logs")
                    outDir.mkdirs()
                    val out = File(outDir, src.name)
                    // Copying is skipped when the source already is the target file. Files with
                    // the same name from different directories overwrite each other in
                    // support_logs.
                    if (src.absolutePath != out.absolutePath) {
                        src.copyTo(out, overwrite = true)
                    }
                    // The copy runs on the calling thread and only the launch is posted. True is
                    // returned once the launch is posted, so a chooser failure is only logged.
                    activity.runOnUiThread {
                        try {
                            shareLocalFile(activity, out, mime, subject, body, chooserTitle)
                        } catch (e: Exception) {
                            Log.e(TAG, "shareFile: chooser launch failed", e)
                        }
                    }
                    true
                }
            }
        } catch (e: Exception) {
            // Any I/O or security failure during the checks or the copy ends up here and gives
            // false.
            Log.e(TAG, "shareFile failed", e)
            false
        }

    /** Open share sheet for a local file via FileProvider (UI thread). */
    private fun shareLocalFile(
        activity: Activity,
        file: File,
        mime: String,
        subject: String,
        body: String,
        chooserTitle: String,
    ) {
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri =
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file,
            )
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
                // Lets the app that receives the intent read the content URI without storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Putting the URI in clipData as well carries the read grant with the intent's
                // clip.
                clipData = ClipData.newUri(activity.contentResolver, file.name, uri)
            }
        activity.startActivity(Intent.createChooser(send, chooserTitle))
    }
}
