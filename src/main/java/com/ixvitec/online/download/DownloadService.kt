/*
 * Runs game file verification and download as a foreground service, driven by start intents. A
 * start-verification intent cancels any running work, then launches one coroutine that waits for
 * the previous run and for the download manager to go idle. That coroutine verifies files, reports
 * progress to DownloadStateManager and hands the list of files that need fetching to
 * GameFilesDownloadManager. A separate collector, started in onCreate, watches the same shared
 * state to update the notification and stop the service once a run completes, is cancelled or
 * fails. onCreate must initialise the managers before any start command uses them.
 */
package com.ixvitec.online.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ixvitec.online.HybridActivity
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.config.CdnUnavailableException
import com.ixvitec.online.core.config.ConfigFailureType
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.RichTextBlock
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.util.FormatUtils
import com.ixvitec.online.download.database.GameFilesDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DownloadService : Service() {
    
    /**
     * SupervisorJob keeps a failing verification job from cancelling the notification collector
     * that shares this scope; onDestroy cancels both.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fileVerificationManager: FileVerificationManager
    /**
     * Holds the latest run. Each new run joins the one it replaces, so two verifications never
     * overlap.
     */
    private var verificationJob: Job? = null
    
    companion object {
        private const val TAG = "DownloadService"
        private const val CHANNEL_ID = "game_file_downloads"
        private const val CHANNEL_NAME = "Сповіщення про завантаження файлів гри"
        /**
         * The same id is used by startForeground, notify and cancel, so progress updates replace
         * the foreground notification instead of adding new ones.
         */
        private const val NOTIFICATION_ID = 1001
        
        const val ACTION_CANCEL_DOWNLOAD = "ACTION_CANCEL_DOWNLOAD"
        const val ACTION_START_VERIFICATION = "ACTION_START_VERIFICATION"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "DownloadService created")
        createNotificationChannel()
        
        val fileHashDao = GameFilesDatabase.getDatabase(applicationContext).fileHashDao()
        fileVerificationManager = FileVerificationManager(applicationContext, fileHashDao)
        // These singletons are set up here because onCreate runs before the first onStartCommand,
        // and the verification coroutine relies on them.
        GameFilesDownloadManager.initialize(applicationContext, fileHashDao)
        GameFilesIntegrity.initialize(applicationContext, fileHashDao)
        // Shared state is reset before the collector starts, because Completed, Cancelled and
        // Error make that collector stop the service.
        DownloadStateManager.setIdle()
        observeStateForNotifications()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "DownloadService started with action: ${intent?.action}")
        // The service is promoted with a placeholder notification on every start command, cancel
        // included, before the action is handled.
        startForeground(NOTIFICATION_ID, createIdleNotification())
        
        when (intent?.action) {
            ACTION_START_VERIFICATION -> {
                // Cancel anything currently running first.
                Log.d(TAG, "Restarting verification pipeline (cancelling any active work first)")
                // Work is cancelled in order: the job, both download managers, then the state is
                // reset to Idle. The new job still joins the old one, so cancellation finishes
                // before verification restarts.
                verificationJob?.cancel()
                GameFilesDownloadManager.cancelDownload()
                CefDownloadManager.cancelDownload()
                DownloadStateManager.setIdle()
                // When the extra is absent, the run uses the default of false.
                startVerificationAndDownload(intent.getBooleanExtra(GameFilesUtils.EXTRA_FULL_INTEGRITY, false))
            }
            
            ACTION_CANCEL_DOWNLOAD -> {
                Log.d(TAG, "Canceling download")
                verificationJob?.cancel()
                GameFilesDownloadManager.cancelDownload()
                CefDownloadManager.cancelDownload()
                // Setting Cancelled also makes the collector stop the service, so stopping happens
                // on both paths.
                DownloadStateManager.setCancelled()
                stopSelf()
                cancelNotification()
            }
        }
        
        // If the system kills the service, it is not recreated; a new intent is needed to start it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "DownloadService destroyed")
        serviceScope.cancel()
        cancelNotification()
    }

    private fun startVerificationAndDownload(fullIntegrity: Boolean = false) {
        val previous = verificationJob
        verificationJob = serviceScope.launch {
            try {
                // Waiting here lets a cancelled predecessor unwind, and lets the download manager
                // settle, before new verification touches the same files and state.
                previous?.join()
                GameFilesDownloadManager.awaitIdle()

                // GP channel flag: when set, verification progress is not published and consent is asked before downloading.
                val isGp = false

                // Фаза верифікації файлів
                val filesToDownload = fileVerificationManager.verifyFiles(fullIntegrity) { progress, fileName ->
                    if (!isGp) {
                        // Called from inside verifyFiles with the current file name and progress,
                        // and published as the Verifying state that the collector shows.
                        DownloadStateManager.setVerifying(fileName, progress)
                    }
                }

                Log.d(TAG, "Verification complete: ${filesToDownload.size} files need download")

                if (isGp && filesToDownload.isNotEmpty()) {
                    // Sizes are summed as a Long byte count and formatted for the consent text.
                    val totalBytes = filesToDownload.sumOf { it.size }
                    val response = try {
                        UiManager.showModalAndWait(buildConsentPayload(totalBytes))
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "GP consent modal failed, treating as declined", e)
                        null
                    }
                    // The button id is turned into a string and stripped of quotes, so both 1 and
                    // "1" match. Only button 1 ("Завантажити") confirms; 0 or null declines.
                    val confirmed = response?.buttonId?.toString()?.trim('"') == "1"
                    if (!confirmed) {
                        Log.d(TAG, "GP download consent declined -> back to launcher, no download")
                        DownloadStateManager.setCancelled()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        cancelNotification()
                        return@launch
                    }
                }

                // From here the download manager drives the shared state, and the collector reacts
                // to that state.
                GameFilesDownloadManager.startDownload(filesToDownload)
                
            } catch (e: kotlinx.coroutines.CancellationException) {
                Log.d(TAG, "Verification/download cancelled (service destroyed)")
                throw e
            } catch (e: CdnUnavailableException) {
                // CDN is unreachable: show a clear error and stop without starting downloads.
                Log.e(TAG, "CDN unavailable during verification (${e.failureType})", e)
                // The Error state makes the collector remove the notification; stopSelf is also
                // called here directly.
                DownloadStateManager.setError(cdnErrorMessage(e.failureType))
                stopSelf()
            } catch (e: Exception) {
                Log.e(TAG, "Error during verification/download", e)
                DownloadStateManager.setError("Помилка перевірки файлів гри, спробуйте ще раз!")
                stopSelf()
            }
        }
    }

    /** User-facing Ukrainian error for an unreachable or failing CDN. */
    private fun cdnErrorMessage(type: ConfigFailureType): String = when (type) {
        // Network-level failures ask the user to check the connection, server-side failures
        // suggest retrying later, and the remaining types get a generic retry message. As a when
        // expression, it must cover every failure type.
        ConfigFailureType.DNS, ConfigFailureType.TIMEOUT,
        ConfigFailureType.CONNECTION, ConfigFailureType.TLS ->
            "Немає з'єднання з сервером оновлень. Перевірте інтернет і спробуйте ще раз."
        ConfigFailureType.HTTP_SERVER, ConfigFailureType.HTTP_OTHER,
        ConfigFailureType.INVALID_RESPONSE ->
            "Сервер оновлень тимчасово недоступний. Спробуйте трохи пізніше."
        ConfigFailureType.HTTP_CLIENT, ConfigFailureType.UNKNOWN ->
            "Не вдалося отримати оновлення. Спробуйте ще раз."
    }

    /** GP download consent modal: download size, ToS + Privacy links, 2 buttons. */
    private fun buildConsentPayload(totalBytes: Long): ModalPayload {
        // Both URLs are inserted as Markdown-style links in the rich text block below.
        val terms = AppConfig.termsUrl
        val privacy = AppConfig.privacyUrl
        // Button ids 0 and 1 are the values the consent check compares against.
        return ModalPayload(
            title = "Встановлення гри",
            blocks = listOf(
                TextBlock(
                    "{#ffffff}Для початку гри потрібно завантажити додаткові файли. " +
                        "Розмір: ${FormatUtils.formatBytes(totalBytes)}.\n\nЗавантажити зараз?"
                ),
                RichTextBlock(
                    "Натискаючи «Завантажити», ви погоджуєтеся з [Умовами використання]($terms) " +
                        "та [Політикою конфіденційності]($privacy)"
                )
            ),
            buttons = listOf(
                ModalButton(0, "default", "Вийти"),
                ModalButton(1, "primary", "Завантажити")
            )
        )
    }

    private fun observeStateForNotifications() {
        serviceScope.launch {
            // collectLatest cancels handling of a state as soon as a newer one arrives, so only
            // the newest progress is rendered.
            DownloadStateManager.downloadState.collectLatest { state ->
                when (state) {
                    is DownloadServiceState.Idle -> { }

                    is DownloadServiceState.Verifying -> {
                        updateNotification(
                            createProgressNotification(
                                title = "Перевірка файлів гри...",
                                text = state.message,
                                progress = state.progress
                            )
                        )
                    }
                    
                    is DownloadServiceState.Downloading -> {
                        updateNotification(
                            createProgressNotification(
                                title = state.mainMessage,
                                text = state.additionalMessage,
                                progress = state.progress
                            )
                        )
                    }
                    
                    is DownloadServiceState.Completed,
                    is DownloadServiceState.Cancelled -> {
                        // Clean up notification and stop service
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        // Completed and Cancelled both end the service and remove its
                        // notification.
                        stopSelf()
                        cancelNotification()
                    }
                    
                    is DownloadServiceState.Error -> {
                        // Log error and cleanup
                        Log.e(TAG, "Download error: ${state.message}")
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        cancelNotification()
                    }
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Importance is fixed when the channel is created; on Android an app cannot raise a
        // channel's importance after creating it, so changing the setting later does not change
        // this channel. IMPORTANCE_NONE hides its notifications.
        val importance = if (SettingsStorage.isNotificationsEnabled(this)) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_NONE
        }
        
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            importance
        ).apply {
            description = "Інформує про статус завантаження або перевірки файлів гри"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }
    
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(this, HybridActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing HybridActivity to the front
            // instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE prevents the intent from being modified by the receiver.
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    
    private fun createIdleNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Підготовка...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setContentIntent(createPendingIntent())
            .build()
    }
    
    private fun createProgressNotification(title: String, text: String, progress: Int): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setContentIntent(createPendingIntent())
            .build()
    }

    private fun updateNotification(notification: Notification) {
        // Updates are skipped when the setting is off; the placeholder set by startForeground
        // stays in place.
        if (SettingsStorage.isNotificationsEnabled(this)) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.notify(NOTIFICATION_ID, notification)
        }
    }
    
    private fun cancelNotification() {
        // Also called after stopForeground in several paths, so cancelling a notification that is
        // already gone must be harmless.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.cancel(NOTIFICATION_ID)
    }
}
