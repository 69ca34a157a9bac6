/*
 * Checks a hard-coded build number against AppConfig.latestAppWebVersion and, when it is lower,
 * walks the user through a chain of UiManager modals before downloading the newer APK and handing
 * it to the system installer. Control passes through callbacks: modal button handlers choose the
 * next step, and either button 1 moves forward or any other answer finishes the activity. The
 * download runs in a coroutine on Dispatchers.IO, sends throttled progress to the preload screen,
 * then switches to the main thread to install or offer a retry. Only checkAndUpdate is public, and
 * onUpdatePassed is called only when no update is needed.
 */
package com.ixvitec.online.updater

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.core.util.FormatUtils
import com.ixvitec.online.download.DownloadSpeedCalculator

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class LauncherUpdaterImpl : LauncherUpdater {

    /**
     * The local build number and the configured latest version are compared as plain integers, so
     * 180 against 181 prompts for an update, while 180 against 180 or 179 lets the caller
     * continue.
     */
    override fun checkAndUpdate(activity: AppCompatActivity, onUpdatePassed: () -> Unit) {
        val currentVersion = 180
        val latestVersion = AppConfig.latestAppWebVersion

        Log.d("LauncherUpdater", "Version: $currentVersion, Latest: $latestVersion")

        // When an update is found, onUpdatePassed is never called, so the host cannot go on until
        // the flow installs the update or finishes the activity.
        if (currentVersion < latestVersion) {
            Log.d("LauncherUpdater", "Update available")
            showUpdatePrompt(activity, latestVersion)
        } else {
            Log.d("LauncherUpdater", "No update available")
            onUpdatePassed()
        }
    }

    private fun showUpdatePrompt(activity: AppCompatActivity, latestVersion: Int) {
        val payload = ModalPayload(
            title = "Доступне оновлення",
            blocks = listOf(TextBlock("Версія застаріла. Будь ласка, оновіть додаток до останньої версії.")),
            buttons = listOf(ModalButton(1, "primary", "Оновити"), ModalButton(2, "default", "Вихід"))
        )
        // The button id is read as an int with intOrNull, so a missing or non-numeric id becomes
        // null and is treated like the exit button.
        UiManager.showModal(payload) { response ->
            val btnId = response.buttonId.jsonPrimitive.intOrNull
            UiManager.closeModal()
            if (btnId == 1) {
                checkPermissionsAndDownload(activity, latestVersion)
            } else {
                activity.finish()
            }
        }
    }

    /**
     * Unknown-source installs must be allowed before the installer intent can succeed. This method
     * calls itself again whenever the user answers yes but the permission is still missing, so the
     * prompt repeats until the permission is granted or the user declines.
     */
    private fun checkPermissionsAndDownload(activity: AppCompatActivity, latestVersion: Int) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            val payload = ModalPayload(
                title = "Необхідний дозвіл",
                blocks = listOf(TextBlock("Для автоматичного оновлення гри необхідно дозволити встановлення додатків з невідомих джерел в налаштуваннях вашого пристрою.")),
                buttons = listOf(ModalButton(1, "primary", "В налаштування"), ModalButton(2, "default", "В інший раз"))
            )
            
            UiManager.showModal(payload) { response ->
                val btnId = response.buttonId.jsonPrimitive.intOrNull
                UiManager.closeModal()
                if (btnId == 1) {
                    // The package: URI opens the settings page for this app only, not the global
                    // list of apps.
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                    
                    // Ask whether the permission was granted in settings
                    UiManager.showModal(
                        ModalPayload(
                            title = "Перевірка дозволу",
                            blocks = listOf(TextBlock("Ви видали дозвіл на встановлення невідомих додатків?")),
                            buttons = listOf(ModalButton(1, "primary", "Так"), ModalButton(2, "default", "Ні"))
                        )
                    ) { res ->
                        val id = res.buttonId.jsonPrimitive.intOrNull
                        UiManager.closeModal()
                        if (id == 1) {
                            // The permission is read again after the user's answer, because the
                            // reply alone does not show whether the setting was actually changed.
                            if (activity.packageManager.canRequestPackageInstalls()) {
                                startDownload(activity, latestVersion)
                            } else {
                                checkPermissionsAndDownload(activity, latestVersion)
                            }
                        } else {
                            activity.finish()
                        }
                    }
                } else {
                    activity.finish()
                }
            }
        } else {
            startDownload(activity, latestVersion)
        }
    }

    /**
     * Any old file with the same versioned name is deleted first so that the downloader starts a
     * fresh file. The preload screen is shown with 0% before the coroutine starts, so progress
     * updates have somewhere to appear.
     */
    private fun startDownload(activity: AppCompatActivity, latestVersion: Int) {
        val downloadUrl = AppConfig.appWebReleaseUrl + "?version=" + latestVersion

        val dirPath = getDownloadDirectory(activity)
        val fileName = "app-web-release-${latestVersion}.apk"

        val apkFile = File(dirPath, fileName)

        if (apkFile.exists()) {
            apkFile.delete()
        }

        UiManager.navigateTo("launcher/preload")
        UiManager.updatePreloadProgress("Завантаження оновлення...", "Підготовка...", 0)

        CoroutineScope(Dispatchers.IO).launch {
            val speedCalculator = DownloadSpeedCalculator()
            var lastUpdateTime = 0L

            val success = downloadApk(
                downloadUrl,
                dirPath,
                fileName
            ) { current, total ->

                val currentTime = System.nanoTime()

                // Progress ticks are throttled to one UI update every 50 ms, since 50_000_000 ns
                // is 50 ms, but the final tick, where current reaches total, always gets through
                // so the bar can show its end state.
                if (currentTime - lastUpdateTime > 50_000_000L || current >= total) {

                    lastUpdateTime = currentTime

                    speedCalculator.update(current)

                    // Progress is a whole percentage; for example, 2_500_000 of 10_000_000 bytes
                    // gives 25. A total of zero gives 0 and avoids division by zero.
                    val progress = if (total > 0) ((current * 100) / total).toInt() else 0

                    val speedString = speedCalculator.getSpeedString()
                    val info = "Завантажено ${FormatUtils.formatBytes(current)} з ${FormatUtils.formatBytes(total)} ($speedString)"

                    UiManager.updatePreloadProgress(
                        "Завантаження оновлення...",
                        info,
                        progress.coerceIn(0, 100)
                    )
                }
            }

            // Installing and showing the retry modal both start activities or UI, so the result is
            // handled on the main thread.
            withContext(Dispatchers.Main) {
                if (success) {
                    installApk(activity, apkFile)
                } else {
                    showDownloadErrorPrompt(activity, latestVersion)
                }
            }
        }
    }

    /**
     * PRDownloader's callbacks are turned into a suspend call that returns true on completion and
     * false on any error. If the coroutine is cancelled, the download is cancelled through its id.
     */
    private suspend fun downloadApk(
        url: String,
        dirPath: String,
        fileName: String,
        onProgress: (Long, Long) -> Unit
    ): Boolean = suspendCancellableCoroutine { continuation ->

        val downloadId = PRDownloader.download(url, dirPath, fileName).build()
            .setOnProgressListener { progress ->
                onProgress(progress.currentBytes, progress.totalBytes)
            }
            .start(object : OnDownloadListener {
                // The isActive check stops a second resume if a callback comes after cancellation
                // or after the continuation has already been resumed.
                override fun onDownloadComplete() {
                    if (continuation.isActive) {
                        continuation.resume(true)
                    }
                }

                override fun onError(error: com.downloader.Error) {
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }
            })

        continuation.invokeOnCancellation {
            PRDownloader.cancel(downloadId)
        }
    }

    /**
     * The retry button runs startDownload again, which deletes any partial file and starts a new
     * coroutine.
     */
    private fun showDownloadErrorPrompt(activity: AppCompatActivity, latestVersion: Int) {
        val payload = ModalPayload(
            title = "Помилка завантаження",
            blocks = listOf(TextBlock("Не вдалося завантажити оновлення.")),
            buttons = listOf(ModalButton(1, "primary", "Повторити"), ModalButton(2, "default", "Вихід"))
        )
        UiManager.showModal(payload) { response ->
            val btnId = response.buttonId.jsonPrimitive.intOrNull
            UiManager.closeModal()
            if (btnId == 1) {
                startDownload(activity, latestVersion)
            } else {
                activity.finish()
            }
        }
    }

    /**
     * The directory is an app-specific external folder, so no storage permission is needed, and it
     * is created on demand. mkdirs makes any missing parent folders too.
     */
    private fun getDownloadDirectory(activity: AppCompatActivity): String {
        val dir = File(activity.getExternalFilesDir(null), "apk_downloads")

        if (!dir.exists()) {
            dir.mkdirs()
        }

        return dir.absolutePath
    }

    private fun installApk(activity: AppCompatActivity, apkFile: File) {
        try {
            // The authority must match a FileProvider declared in the manifest as
            // packageName.fileprovider; if it does not match, getUriForFile throws and the catch
            // block shows the error modal.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(intent)
            // The activity is finished right after the installer is launched, so the flow does not
            // come back to this screen.
            activity.finish()
        } catch (e: Exception) {
            Log.e("LauncherUpdater", "Fail to install apk", e)
            UiManager.showModal(
                ModalPayload(
                    title = "Помилка встановлення",
                    blocks = listOf(TextBlock("Не вдалося встановити оновлення. Будь ласка, переконайтеся що видані всі необхідні дозволи.")),
                    buttons = listOf(ModalButton(1, "primary", "ОК"))
                )
            ) {
                UiManager.closeModal()
                activity.finish()
            }
        }
    }
}
