/*
 * Runs one archive download at a time and installs it, using a generation counter to discard stale
 * work. Each start or cancel increments downloadGeneration under stateLock. Every callback and the
 * install step compare the generation they captured and drop their work if it no longer matches,
 * deleting their temporary file in most cases. Progress is throttled and pushed to
 * DownloadStateManager. A finished file is validated and installed on an IO coroutine, the build
 * time is recorded, and the state is set to completed; failures either call onFatalError or set an
 * error message.
 */
package com.ixvitec.online.download

import android.content.Context
import android.util.Log

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.util.FormatUtils

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CefDownloadManager {
    private const val TAG = "CefDownloadManager"
    /**
     * 50,000,000 ns is 50 ms, so the displayed progress changes at most about twenty times a
     * second, plus the final update.
     */
    private const val PROGRESS_UPDATE_INTERVAL_NS = 50_000_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val stateLock = Any()
    /**
     * Incremented by every start and cancel; a download is live only while its captured value
     * still equals this.
     */
    private var downloadGeneration = 0L

    /**
     * Zero means there is no recorded download to cancel; the field is written only under
     * stateLock.
     */
    @Volatile
    private var currentDownloadId: Int = 0

    fun startCefDownload(
        context: Context,
        downloadUrl: String,
        buildTime: Long,
        onFatalError: (() -> Unit)? = null
    ) {
        val applicationContext = context.applicationContext
        val generation: Long
        val previousDownloadId: Int
        // Taking the old id and the new generation in one locked step makes the previous
        // download's callbacks see a mismatched generation from here on.
        synchronized(stateLock) {
            previousDownloadId = currentDownloadId
            currentDownloadId = 0
            downloadGeneration += 1
            generation = downloadGeneration
        }
        if (previousDownloadId != 0) {
            PRDownloader.cancel(previousDownloadId)
        }

        Log.d(TAG, "Starting CEF download: $downloadUrl")
        DownloadStateManager.setDownloading(
            mainMessage = "Завантаження додаткових файлів",
            additionalMessage = "Підготовка...",
            progress = 0
        )

        val temporaryFile = CefArchiveStorage.temporaryArchiveFile(
            applicationContext,
            generation
        )
        CefArchiveStorage.cleanTemporaryArchives(
            applicationContext,
            current = temporaryFile
        )
        // Generations restart from zero in a new process, so a file with this exact name can
        // survive from an earlier run, and cleanTemporaryArchives deliberately spares it.
        if (temporaryFile.exists() && !temporaryFile.delete()) {
            Log.w(
                TAG,
                "Failed to delete stale temporary archive: ${temporaryFile.absolutePath}"
            )
        }

        var lastProgressUpdateNs = 0L
        val speedCalculator = DownloadSpeedCalculator()
        // Set by either terminal callback, which may run before start() returns; in that case the
        // id must not be stored, because nothing would clear it afterwards.
        val terminalCallbackReceived = AtomicBoolean(false)

        val downloadId = PRDownloader.download(
            downloadUrl,
            temporaryFile.parentFile.absolutePath,
            temporaryFile.name
        )
            .build()
            .setOnProgressListener { progress ->
                if (!isCurrent(generation)) {
                    return@setOnProgressListener
                }
                val nowNs = System.nanoTime()
                // If totalBytes is zero or negative, this is true on every callback, so throttling
                // is skipped for that download.
                val isFinal = progress.currentBytes >= progress.totalBytes
                // Updates within 50 ms of the last shown one are dropped unless final; callbacks
                // at 30 ms and 60 ms after a shown update show only the 60 ms one.
                if (nowNs - lastProgressUpdateNs <= PROGRESS_UPDATE_INTERVAL_NS && !isFinal) {
                    return@setOnProgressListener
                }
                lastProgressUpdateNs = nowNs
                speedCalculator.update(progress.currentBytes)
                val total = progress.totalBytes
                // For example, 3,000,000 of 12,000,000 bytes gives 25; an unknown total shows 0.
                val percent = if (total > 0L) ((progress.currentBytes * 100L) / total).toInt() else 0
                val totalStr = if (total > 0L) FormatUtils.formatBytes(total) else "невідомо"
                DownloadStateManager.setDownloading(
                    mainMessage = "Завантаження додаткових файлів",
                    additionalMessage = "Завантажено ${FormatUtils.formatBytes(progress.currentBytes)} з $totalStr (${speedCalculator.getSpeedString()})",
                    progress = percent.coerceIn(0, 100)
                )
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    terminalCallbackReceived.set(true)
                    if (!isCurrent(generation)) {
                        temporaryFile.delete()
                        return
                    }
                    Log.d(TAG, "CEF archive downloaded. Validating before install.")
                    // Validation reads the whole index entry and install moves the file, so both
                    // run on Dispatchers.IO rather than on the scope's main dispatcher.
                    scope.launch(Dispatchers.IO) {
                        installArchive(
                            context = applicationContext,
                            temporaryFile = temporaryFile,
                            buildTime = buildTime,
                            generation = generation,
                            onFatalError = onFatalError
                        )
                    }
                }

                override fun onError(error: Error?) {
                    terminalCallbackReceived.set(true)
                    // The partial file is deleted whether or not this download is still current.
                    temporaryFile.delete()
                    if (!isCurrent(generation)) {
                        return
                    }
                    clearCurrentDownload(generation)
                    val errorMessage = error?.serverErrorMessage ?: "Unknown error"
                    Log.e(TAG, "CEF download error: $errorMessage")
                    failDownload(onFatalError, "Помилка завантаження додаткових файлів!")
                }
            })

        // The id is stored only if no newer start or cancel happened and no terminal callback has
        // already run.
        synchronized(stateLock) {
            if (downloadGeneration == generation && !terminalCallbackReceived.get()) {
                currentDownloadId = downloadId
            }
        }
        // A cancel or newer start that slipped in while start() ran could not see this id, so the
        // download is cancelled here instead.
        if (!isCurrent(generation) && !terminalCallbackReceived.get()) {
            PRDownloader.cancel(downloadId)
        }
    }

    private fun installArchive(
        context: Context,
        temporaryFile: File,
        buildTime: Long,
        generation: Long,
        onFatalError: (() -> Unit)?
    ) {
        if (!isCurrent(generation)) {
            temporaryFile.delete()
            return
        }

        try {
            DownloadStateManager.setDownloading(
                mainMessage = "Завантаження додаткових файлів",
                additionalMessage = "Перевірка архіву...",
                progress = 100
            )
            CefArchiveStorage.validate(temporaryFile)

            // The generation is checked again under the lock because a cancel may occur during
            // validation. The move, the build-time write and the id reset happen in the same
            // locked step, so no start or cancel can come between the check and the install.
            synchronized(stateLock) {
                if (downloadGeneration != generation) {
                    temporaryFile.delete()
                    return
                }
                CefArchiveStorage.install(
                    temporaryFile = temporaryFile,
                    targetFile = CefArchiveStorage.archiveFile(context)
                )
                SettingsStorage.setLocalCefBuildTime(context, buildTime)
                currentDownloadId = 0
            }

            CefArchiveStorage.deleteLegacyFiles(context)
            Log.d(TAG, "CEF archive installed successfully.")
            AnalyticsManager.logCefDownloaded(context)
            DownloadStateManager.setCompleted()
        } catch (e: Exception) {
            // Any failure deletes the temporary file, but only the current generation clears its
            // id and reports the error.
            temporaryFile.delete()
            if (!isCurrent(generation)) {
                return
            }
            clearCurrentDownload(generation)
            Log.e(TAG, "Error installing CEF archive", e)
            failDownload(onFatalError, "Помилка збереження додаткових файлів!")
        }
    }

    private fun failDownload(
        onFatalError: (() -> Unit)?,
        fallbackError: String
    ) {
        // onFatalError replaces the default error state rather than adding to it.
        if (onFatalError != null) {
            onFatalError()
        } else {
            DownloadStateManager.setError(fallbackError)
        }
    }

    fun cancelDownload() {
        Log.d(TAG, "Canceling CEF download")
        val downloadId: Int
        synchronized(stateLock) {
            // The increment makes any in-flight callbacks or pending install for the cancelled
            // download discard their results.
            downloadGeneration += 1
            downloadId = currentDownloadId
            currentDownloadId = 0
        }
        if (downloadId != 0) {
            PRDownloader.cancel(downloadId)
        }
    }

    private fun isCurrent(generation: Long): Boolean = synchronized(stateLock) {
        downloadGeneration == generation
    }

    private fun clearCurrentDownload(generation: Long) {
        synchronized(stateLock) {
            // Clears only when the generation still matches, so a newer download's id is never
            // wiped.
            if (downloadGeneration == generation) {
                currentDownloadId = 0
            }
        }
    }
}
