package com.ixvitec.online.download

import android.content.Context
import android.util.Log

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.config.CdnManager
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.util.FormatUtils
import com.ixvitec.online.download.database.dao.FileHashDao
import com.ixvitec.online.download.database.entities.FileHashEntity
import com.ixvitec.online.download.models.GameFileInfo

import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call

/**
 * Менеджер загрузки файлов игры с CDN и последующей проверки CEF build.
 *
 * Одна активная сессия за раз: новый вызов [startDownload] отменяет
 * предыдущую, а пайплайн новой сессии стартует только после завершения её пайплайна.
 */
object GameFilesDownloadManager {
    private const val TAG = "GameFilesDownloadMgr"
    private const val MAX_RETRIES = 3
    private const val RETRY_DELAY_MS = 1000L
    private const val ERROR_RETRY_DELAY_MS = 2000L // Задержка между ретраями при сетевых ошибках
    private const val PROGRESS_UPDATE_INTERVAL_NS = 50_000_000L // Интервал обновления прогресса (50ms в nanoseconds)

    // Доп. попытки возобновления, пока соединение продвигается вперёд.
    private const val MAX_PROGRESS_RETRIES = 50

    // Ответ, сдвинувший файл меньше этого, не считается настоящим продвижением.
    private const val MIN_PROGRESS_BYTES = 65_536L
    
    private lateinit var context: Context
    private lateinit var fileHashDao: FileHashDao
    /**
     * With a SupervisorJob, a failing launch does not cancel the scope or other sessions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Одна сессия загрузки. Текущая сессия меняется под [sessionLock].
     */
    private class DownloadSession(val files: List<GameFileInfo>) : VrpkIncrementalDownloader.CancelControl {
        @Volatile var job: Job? = null
        @Volatile var activePrDownloadId: Int = 0

        @Volatile var wireBytesTotal: Long = 0
        @Volatile var shownWire: Long = 0   // монотонный уровень прогресса

        // Ожидаемый объём по сети: считается до загрузки и уточняется
        // по мере прихода фактических байтов.
        @Volatile var expectedWireTotal: Long = 0
        // Indexed the same way as files.
        var estimatedWire: LongArray = LongArray(0)   // оценка по каждому файлу

        var pendingVerify: Job? = null   // background verify of the last downloaded file
        val verifyFailed = mutableListOf<Pair<Int, GameFileInfo>>()  // files that failed post-download verification

        val speed = DownloadSpeedCalculator()

        private val cancelledFlag = AtomicBoolean(false)
        override val isCancelled: Boolean get() = cancelledFlag.get()
        private val activeCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap())
        override fun register(call: Call) {
            activeCalls += call
            // If cancel() already went through activeCalls before this add, the call would not be
            // stopped, so it is cancelled here.
            if (cancelledFlag.get()) call.cancel() // отмена могла опередить register
        }

        override fun unregister(call: Call) { activeCalls -= call }

        fun cancel() {
            // The compareAndSet makes cancel idempotent, so only the first call cancels the job,
            // the download and the calls.
            if (!cancelledFlag.compareAndSet(false, true)) return
            job?.cancel()
            // An id of 0 means no PRDownloader download has started for this session.
            activePrDownloadId.takeIf { it != 0 }?.let { PRDownloader.cancel(it) }
            // Рвём активные сетевые вызовы напрямую.
            activeCalls.forEach { runCatching { it.cancel() } }
        }
    }

    private val sessionLock = Any()
    private var session: DownloadSession? = null

    private fun isCurrent(session: DownloadSession) =
        synchronized(sessionLock) { this.session === session }

    /**
     * Инициализация менеджера загрузки
     */
    fun initialize(context: Context, fileHashDao: FileHashDao) {
        this.context = context.applicationContext
        this.fileHashDao = fileHashDao
        Log.d(TAG, "GameFilesDownloadManager initialized")
    }

    /**
     * Запускает фоновую проверку обновления CEF после загрузки конфига.
     * Не блокирует вызывающего.
     */
    fun checkCefUpdate(context: Context) {
        // Set here as well, because the CEF check needs only the context.
        this.context = context.applicationContext
        scope.launch {
            AppConfig.waitForConfig()
            checkCefDownload()
        }
    }
    
    /**
     * Запускает загрузку файлов игры и CEF
     *
     * @param files Список файлов для загрузки
     */
    fun startDownload(files: List<GameFileInfo>) {
        // Новый список файлов — кэш информации о моделях сбрасываем.
        if (files.isNotEmpty()) GameFilesUtils.invalidateModelInfoCache(context, files)

        // Новая сессия становится текущей; её пайплайн стартует после завершения
        // предыдущей сессии, которую отменяем.
        val newSession = DownloadSession(files)
        val previousSession = synchronized(sessionLock) {
            val previous = session
            session = newSession
            // Created lazily so the job is stored on the session while the lock is held, and its
            // body does not run until the previous session has been cancelled and the "preparing"
            // state has been shown.
            newSession.job = scope.launch(start = CoroutineStart.LAZY) {
                // Waits for the previous pipeline to stop, because that session is cancelled
                // below, so two pipelines never write the same files at once.
                previous?.job?.join()
                // The session may have been cancelled while it waited for the previous job.
                if (newSession.isCancelled) return@launch
                try {
                    runPipeline(newSession)
                } catch (e: CancellationException) {
                    // Rethrown so the job ends as cancelled and is not reported as an error.
                    throw e
                } catch (e: PipelineAbortException) {
                    Log.e(TAG, "Download pipeline aborted: ${e.message}")
                    // Only the current, uncancelled session may set an error, so a session that
                    // was replaced cannot overwrite the state of the new one.
                    if (isCurrent(newSession) && !newSession.isCancelled) {
                        DownloadStateManager.setError(e.message ?: "Помилка завантаження файлів гри")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Download pipeline crashed", e)
                    if (isCurrent(newSession) && !newSession.isCancelled) {
                        DownloadStateManager.setError("Помилка завантаження файлів гри, спробуйте ще раз!")
                    }
                }
            }
            previous
        }
        previousSession?.cancel()

        if (files.isNotEmpty()) {
            val totalSize = files.sumOf { it.size }
            Log.d(TAG, "Starting download: ${files.size} files, total size: ${totalSize / 1024 / 1024}MB")
            DownloadStateManager.setDownloading("Завантаження файлів гри", "Підготовка до завантаження...", 0)
        } else {
            Log.d(TAG, "No files to download")
        }
        // Started after the state is set, so pipeline progress follows "preparing".
        newSession.job?.start()
    }

    /** Отменяет активную сессию. Ожидание завершения — [awaitIdle]. */
    fun cancelDownload() {
        Log.d(TAG, "Canceling download")
        synchronized(sessionLock) { session }?.cancel()
        // Сбрасываем кэш манифестов.
        VrpkIncrementalDownloader.clearManifestCache()
    }

    /** Дожидается остановки пайплайна (корректной либо после отмены). */
    suspend fun awaitIdle() {
        val current = synchronized(sessionLock) { session }
        // Waits only for the session that is current at call time. A later startDownload is not
        // awaited.
        current?.job?.join()
    }

    /**
     * Основной пайплайн загрузки: последовательно качает файлы, дожидается
     * фоновой проверки хешей, докачивает не прошедшие её файлы и в конце
     * проверяет CEF build.
     */
    private suspend fun runPipeline(session: DownloadSession) {
        // Считаем ожидаемый объём по сети до загрузки файлов.
        computeExpectedWire(session)

        // Скачиваем файлы по очереди
        session.files.forEachIndexed { index, fileInfo ->
            currentCoroutineContext().ensureActive()
            downloadFile(session, index, fileInfo, verify = false)
        }

        // Дожидаемся последней фоновой проверки.
        session.pendingVerify?.join()
        session.pendingVerify = null

        // Файлы, упавшие в фоновой проверке, докачиваем и проверяем сразу
        if (session.verifyFailed.isNotEmpty()) {
            // Take a copy, then clear. Re-downloads run with verify = true, so they check the hash
            // inline and never add to verifyFailed again.
            val failed = session.verifyFailed.toList()
            session.verifyFailed.clear()
            Log.w(TAG, "${failed.size} file(s) failed post-download hash check, re-downloading")
            failed.forEach { (index, fileInfo) ->
                currentCoroutineContext().ensureActive()
                // The first download's bytes are already in wireBytesTotal, so the expected total
                // grows by one full file. In accountWire the estimate for this index already
                // equals the size, so the net change there is zero and the bar can still reach
                // 100%.
                session.expectedWireTotal += fileInfo.size
                downloadFile(session, index, fileInfo, verify = true)
            }
        }

        currentCoroutineContext().ensureActive()

        // The manifest cache and analytics are handled only when files were given. The CEF check
        // always runs.
        if (session.files.isNotEmpty()) {
            Log.d(TAG, "All files downloaded successfully! wire=${FormatUtils.formatBytes(session.wireBytesTotal)} " +
                    "(остальное — инкрементальный дедуп)")
            VrpkIncrementalDownloader.clearManifestCache()
            AnalyticsManager.logGameCacheDownloaded(context)
        }

        // CEF build проверяем в последнюю очередь
        checkCefDownload()
    }

    private suspend fun computeExpectedWire(session: DownloadSession) = withContext(Dispatchers.IO) {
        val baseUrl = AppConfig.gameFilesBaseUrl
        session.estimatedWire = LongArray(session.files.size) { i ->
            ensureActive()
            val file = session.files[i]
            // Empty files are created locally, so they add nothing over the network.
            if (file.size == 0L) 0L
            else if (file.path.endsWith(".vrpk", ignoreCase = true)) {
                // If there is no incremental estimate, the full size is assumed.
                VrpkIncrementalDownloader.estimateWireBytes(context, file, baseUrl) ?: file.size
            } else file.size
        }
        session.expectedWireTotal = session.estimatedWire.sum()
        Log.d(TAG, "Expected wire: ${FormatUtils.formatBytes(session.expectedWireTotal)} " +
                "(full ${FormatUtils.formatBytes(session.files.sumOf { it.size })})")
    }

    /**
     * Прогресс считается по ожидаемому объёму по сети: фактические байты
     * ограничены сверху оценкой. Бар монотонный: отображаемое значение не откатывается.
     */
    private fun emitProgress(session: DownloadSession, currentFileBytes: Long) {
        // A session that was replaced or cancelled emits nothing.
        if (session.isCancelled || !isCurrent(session)) return
        // Actual bytes can exceed the estimate. For example, 90 MB done plus 20 MB of the current
        // file against 100 MB expected shows 100 MB.
        val attributed = (session.wireBytesTotal + currentFileBytes)
            .coerceAtMost(session.expectedWireTotal)
        // When a retry reports fewer bytes, the displayed value stays where it was.
        if (attributed > session.shownWire) session.shownWire = attributed
        session.speed.update(session.wireBytesTotal + currentFileBytes)
        // Процент от общего ожидаемого объёма, а не по числу файлов.
        val percent = if (session.expectedWireTotal > 0)
            (session.shownWire * 100 / session.expectedWireTotal).toInt() else 0
        DownloadStateManager.setDownloading(
            mainMessage = "Завантаження файлів гри",
            additionalMessage = "Завантажено ${FormatUtils.formatBytes(session.shownWire)} з " +
                "${FormatUtils.formatBytes(session.expectedWireTotal)} (${session.speed.getSpeedString()})",
            progress = percent
        )
    }

    /** Итог одной попытки загрузки: ошибка (или null) и число полученных байтов. */
    private class AttemptResult(val error: Error?, val bytes: Long)

    private class PipelineAbortException(message: String) : Exception(message)

    /**
     * Качает один файл с ретраями и переходом на резервные CDN. Пустой файл
     * создаётся локально, без сети.
     */
    private suspend fun downloadFile(session: DownloadSession, index: Int, fileInfo: GameFileInfo, verify: Boolean) {
        val rootDir = context.getExternalFilesDir(null)
            ?: throw PipelineAbortException("Зовнішнє сховище недоступне")

        /**
         * For example, "a/b/c.bin" gives subDir "a/b" and fileName "c.bin". A path with no slash
         * uses rootDir itself.
         */
        val pathParts = fileInfo.path.split('/')
        val fileName = pathParts.last()
        val subDir = pathParts.dropLast(1).joinToString("/")
        val targetDir = File(rootDir, subDir)
        if (!targetDir.exists()) targetDir.mkdirs()
        val targetFile = File(targetDir, fileName)

        // Пустой файл создаём локально
        if (fileInfo.size == 0L) {
            Log.d(TAG, "File ${index + 1}/${session.files.size}: ${fileInfo.path} is 0 bytes, creating empty")
            // Written rather than created, so old content of an existing file is emptied too.
            targetFile.writeBytes(ByteArray(0))
            finishFile(session, index, fileInfo, targetFile, 0L)
            return
        }

        val baseUrl = AppConfig.gameFilesBaseUrl

        // .vrpk сначала пробуем собрать инкрементально
        if (fileInfo.path.endsWith(".vrpk", ignoreCase = true)) {
            var lastProgressCall = 0L
            val incremental = VrpkIncrementalDownloader.tryReconstruct(context, fileInfo, baseUrl, session) { _, bytes ->
                if (session.isCancelled) throw CancellationException("download cancelled")
                val now = System.nanoTime()
                if (now - lastProgressCall > PROGRESS_UPDATE_INTERVAL_NS) {
                    lastProgressCall = now
                    emitProgress(session, bytes)
                }
            }
            // A null result caused by cancellation must not fall through to a full download.
            currentCoroutineContext().ensureActive()
            if (incremental != null) {
                Log.d(TAG, "Incremental ${fileInfo.path}: ${incremental / 1024}KB over wire " +
                        "vs ${fileInfo.size / 1024}KB full")
                finishFile(session, index, fileInfo, targetFile, incremental)
                return
            }
        }

        // Качаем файл целиком — корректируем ожидание под полный размер.
        if (index < session.estimatedWire.size && session.estimatedWire[index] != fileInfo.size) {
            // Swaps the estimate for the full size. For example, a 10 MB file estimated at 4 MB
            // adds 6 MB to expectedWireTotal.
            session.expectedWireTotal += fileInfo.size - session.estimatedWire[index]
            session.estimatedWire[index] = fileInfo.size
        }

        // Цикл попыток: обрыв соединения с продвижением возобновляется с того же
        // места (до MAX_PROGRESS_RETRIES раз), прочие неудачи повторяются до
        // MAX_RETRIES раз, после чего переходим на следующий CDN.
        // progressMark — смещение, на котором было последнее возобновление.
        var retries = 0
        var progressRetries = 0
        var progressMark = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            // Read again on every attempt because advancePast changes the current CDN. This
            // shadows the baseUrl used for incremental reconstruction.
            val baseUrl = AppConfig.gameFilesBaseUrl
            val remoteUrl = baseUrl +
                    FileVerificationManager.remoteFilesDir() + fileInfo.path +
                    "?hash=${fileInfo.hash}&size=${fileInfo.size}"
            Log.d(TAG, "Downloading ${index + 1}/${session.files.size}: ${fileInfo.path}")

            val result = downloadWholeFile(session, fileInfo, targetDir.absolutePath, fileName, remoteUrl)
            val error = result.error
            currentCoroutineContext().ensureActive()
            val failure = when {
                error != null -> {
                    // Подробности ошибки для лога: код, тип, сколько байт пришло и исключение клиента.
                    "code=${error.responseCode}" +
                        " | server=${error.isServerError}, conn=${error.isConnectionError}" +
                        " | at ${result.bytes}/${fileInfo.size} bytes" +
                        (error.serverErrorMessage?.let { " | msg=$it" }.orEmpty()) +
                        (error.connectionException?.let { " | ex=${it.javaClass.simpleName}: ${it.message}" }.orEmpty())
                }
                // A completion with the wrong length counts as a failure.
                targetFile.exists() && targetFile.length() == fileInfo.size ->
                    if (!verify || HashUtils.verifyFileHash(targetFile, fileInfo.hash, fileInfo.hash_algorithm)) null
                    else "hash mismatch after download"
                else -> "size mismatch (expected ${fileInfo.size}, got ${targetFile.length()})"
            }

            if (failure == null) {
                if (verify) {
                    // Hash already verified post-download: index the file and seed the
                    // base manifest for later incremental downloads.
                    VrpkIncrementalDownloader.seedBaseManifest(context, fileInfo, baseUrl)
                    finishFile(session, index, fileInfo, targetFile, fileInfo.size)
                } else {
                    // Учитываем байты сразу; хеш проверяется в фоне, пока качаются
                    // следующие файлы.
                    accountWire(session, index, fileInfo.size)
                    // This suspends until the previous check finishes, so at most one check runs
                    // while downloads continue.
                    scheduleBackgroundVerify(session, index, fileInfo, targetFile, baseUrl)
                }
                return
            }

            Log.e(TAG, "Download failed for ${fileInfo.path} | $failure")
            // Файл с неверным размером или хешем удаляем; после сетевой ошибки
            // частичный файл остаётся для возобновления.
            if (error == null) targetFile.delete()

            // Обрыв, при котором файл заметно продвинулся, возобновляем с того же места.
            if (error != null && result.bytes - progressMark >= MIN_PROGRESS_BYTES &&
                progressRetries < MAX_PROGRESS_RETRIES
            ) {
                progressRetries++
                progressMark = result.bytes
                Log.w(TAG, "Connection dropped at ${result.bytes}/${fileInfo.size} bytes " +
                    "for ${fileInfo.path}, resuming " +
                    "(progress retry $progressRetries/$MAX_PROGRESS_RETRIES)")
                delay(ERROR_RETRY_DELAY_MS)
                // Real progress resets the plain retry counter.
                retries = 0
                continue
            }
            // Each CDN gets the first attempt plus up to 3 plain retries before it moves on, and
            // progress retries can add more.
            if (retries < MAX_RETRIES) {
                retries++
                delay(if (error != null) ERROR_RETRY_DELAY_MS else RETRY_DELAY_MS)
                continue
            }

            // advancePast returns false when no CDN is left, and the pipeline then aborts. The
            // partial file from a network error is kept, so a later run resumes it.
            if (!CdnManager.advancePast(baseUrl)) {
                throw PipelineAbortException(
                    if (error != null && error.isConnectionError)
                        "Нестабільне з'єднання: файл ${fileInfo.path} не завантажився. " +
                        "Перевірте інтернет (спробуйте іншу мережу) — завантаження продовжиться " +
                        "з місця зупинки."
                    else
                        "Не вдалося завантажити файл ${fileInfo.path} з жодного CDN."
                )
            }
            Log.w(TAG, "Retrying ${fileInfo.path} on fallback CDN ${AppConfig.gameFilesBaseUrl}")
            // The counters start over for the new CDN.
            retries = 0
            progressRetries = 0
            progressMark = 0L
        }
    }

    /** Полная загрузка одного файла через PRDownloader. */
    private suspend fun downloadWholeFile(
        session: DownloadSession,
        fileInfo: GameFileInfo,
        dirPath: String,
        fileName: String,
        url: String
    ): AttemptResult = suspendCancellableCoroutine { cont ->
        var lastProgressCall = 0L
        // Keeps the highest byte count reported. The listener may run on a different thread from
        // the one that reads the value on completion.
        val latestBytes = AtomicLong(0)
        val downloadId = PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress) {
                    latestBytes.updateAndGet { maxOf(it, progress.currentBytes) }
                    if (session.isCancelled) return
                    val now = System.nanoTime()
                    // Always emit at the final byte so the file's last progress is not lost to
                    // throttling.
                    if (now - lastProgressCall > PROGRESS_UPDATE_INTERVAL_NS ||
                        progress.currentBytes >= fileInfo.size
                    ) {
                        lastProgressCall = now
                        emitProgress(session, progress.currentBytes)
                    }
                }
            })
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // Resuming a continuation that is no longer active throws, so the check and
                    // runCatching stop a late callback from crashing.
                    if (cont.isActive) runCatching { cont.resume(AttemptResult(null, latestBytes.get())) }
                }
                override fun onError(error: Error) {
                    if (cont.isActive) runCatching { cont.resume(AttemptResult(error, latestBytes.get())) }
                }
            })
        session.activePrDownloadId = downloadId
        // Отмена могла произойти до получения id загрузки.
        if (session.isCancelled) PRDownloader.cancel(downloadId)
        // Cancelling the coroutine also stops the PRDownloader download.
        cont.invokeOnCancellation { PRDownloader.cancel(downloadId) }
    }

    /** Полностью скачанный файл: хеш в БД, байты идут к прогрессу. */
    private suspend fun finishFile(
        session: DownloadSession, index: Int, fileInfo: GameFileInfo, targetFile: File, wireBytes: Long
    ) {
        Log.d(TAG, "Download complete: ${fileInfo.path}")
        saveFileHashToDatabase(fileInfo, targetFile)
        accountWire(session, index, wireBytes)
    }

    private fun accountWire(session: DownloadSession, index: Int, wireBytes: Long) {
        if (index < session.estimatedWire.size) {
            // Swaps this file's estimate for the actual bytes. For example, an estimate of 4 MB
            // and an actual 3 MB lowers the expected total by 1 MB.
            session.expectedWireTotal += wireBytes - session.estimatedWire[index]
        }
        session.wireBytesTotal += wireBytes
        emitProgress(session, 0)
    }

    /**
     * Проверяет хеш скачанного файла в фоне, пока качаются следующие файлы.
     * Сначала дожидается предыдущей проверки. Файл, не прошедший проверку,
     * удаляется и ставится в очередь на повторную загрузку.
     */
    private suspend fun scheduleBackgroundVerify(
        session: DownloadSession, index: Int, fileInfo: GameFileInfo, targetFile: File, baseUrl: String
    ) {
        session.pendingVerify?.join()
        // Runs as a child of the pipeline job, so it is cancelled with the session. The pipeline
        // joins it in runPipeline.
        session.pendingVerify = CoroutineScope(currentCoroutineContext()).launch {
            try {
                if (!HashUtils.verifyFileHash(targetFile, fileInfo.hash, fileInfo.hash_algorithm)) {
                    Log.w(TAG, "Background hash check failed for ${fileInfo.path}, queueing re-download")
                    // Deleted so the re-download starts from zero and does not resume a corrupt
                    // file.
                    targetFile.delete()
                    // This list is read only after the pipeline joins this job in runPipeline.
                    session.verifyFailed += index to fileInfo
                    return@launch
                }
                saveFileHashToDatabase(fileInfo, targetFile)
                VrpkIncrementalDownloader.seedBaseManifest(context, fileInfo, baseUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Background verify error for ${fileInfo.path}: ${e.message}")
            }
        }
    }

    /**
     * Сохраняем информацию о загруженном файле в базу данных
     *
     * @param fileInfo Информация о файле с хешем и размером
     * @param targetFile Загруженный файл
     */
    private suspend fun saveFileHashToDatabase(fileInfo: GameFileInfo, targetFile: File) {
        val fileHashEntity = FileHashEntity(
            filePath = fileInfo.path,
            hash = fileInfo.hash,
            lastModified = targetFile.lastModified(),
            size = fileInfo.size, // Используем размер из fileInfo, не из файла
            hashAlgorithm = fileInfo.hash_algorithm, // Берем алгоритм из fileInfo
            lastChecked = System.currentTimeMillis()
        )

        fileHashDao.saveFileHash(fileHashEntity)
        Log.d(TAG, "Hash saved for ${fileInfo.path}")
    }

    /**
     * Проверяет обновление CEF build и скачивает при необходимости.
     * Сравнивает удалённую и локальную метки времени сборки и готовность архива.
     */
    private suspend fun checkCefDownload() {
        withContext(Dispatchers.IO) {
            // Without config the remote time is 0, so no update is seen and only archive readiness
            // decides.
            val remoteCefBuildTime = AppConfig.configData?.cefBuildTime ?: 0L
            val localCefBuildTime = SettingsStorage.getLocalCefBuildTime(context)
            // Only a strictly newer remote build counts as an update.
            val cefUpdateAvailable = remoteCefBuildTime > localCefBuildTime

            if (!cefUpdateAvailable) {
                if (CefArchiveStorage.isReady(context)) {
                    Log.d(TAG, "CEF archive is up to date")
                    DownloadStateManager.setCompleted()
                } else {
                    // Локальная метка актуальна, а архив не готов — докачиваем.
                    startCefWithFallback(remoteCefBuildTime)
                }
                return@withContext
            }

            startCefWithFallback(remoteCefBuildTime)
        }
    }

    /** Качает CEF с текущего CDN; при ошибке сервера переходит на следующий CDN и повторяет. */
    private fun startCefWithFallback(remoteCefBuildTime: Long) {
        val baseUrl = AppConfig.cdnBaseUrl
        CefDownloadManager.startCefDownload(
            context = context,
            downloadUrl = "${baseUrl}cef_build.zip?version=$remoteCefBuildTime",
            buildTime = remoteCefBuildTime,
            onFatalError = {
                if (CdnManager.advancePast(baseUrl)) {
                    Log.w(TAG, "Retrying CEF download on fallback CDN ${AppConfig.cdnBaseUrl}")
                    // Retries through the callback once per CDN, and stops when advancePast
                    // returns false.
                    startCefWithFallback(remoteCefBuildTime)
                } else {
                    Log.e(TAG, "All CDNs exhausted for CEF download")
                    DownloadStateManager.setError("Помилка завантаження додаткових файлів!")
                }
            }
        )
    }
}
