/*
 * Works out which game files must be downloaded. It fetches the allowed-list manifest through
 * CdnManager, retrying a timeout or connection failure over a DoH client, and then walks the app's
 * external files directory. verifyFiles first deletes local files the manifest does not list and
 * prunes empty folders. verifyForLaunch skips that deletion and wraps its outcome in a
 * LaunchIntegrityResult. Both hand the manifest to collectInvalidFiles, which asks needsDownload
 * about each entry. fileHashDao is shared state: a full CRC32 pass stores each valid file's
 * lastModified, so later quick checks can trust that file without hashing it.
 */
package com.ixvitec.online.download

import android.content.Context
import android.util.Log
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.config.CdnFetchResult
import com.ixvitec.online.core.config.CdnManager
import com.ixvitec.online.core.config.ConfigFailureClassifier
import com.ixvitec.online.core.config.ConfigFailureType
import com.ixvitec.online.download.database.dao.FileHashDao
import com.ixvitec.online.download.database.entities.FileHashEntity
import com.ixvitec.online.download.models.GameFileInfo
import com.ixvitec.online.download.models.GameFilesConfig
import com.ixvitec.online.download.network.FileVerificationApi
import com.ixvitec.online.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Компонент оркестрации проверки файлов игры.
 *
 * Скачивает {@code game_files_v2.json}, удаляет устаревшие/неучтённые файлы
 * и решает, нужно ли докачивать каждый файл.
 */
class FileVerificationManager(
    private val context: Context,
    private val fileHashDao: FileHashDao
) {
    companion object {
        private const val TAG = "FileVerificationMgr"
        private const val MANIFEST_V2 = "game_files_v2.json"
        private const val MANIFEST_LEGACY = "game_files.json"
        private const val FILES_DIR_V2 = "files_v2/"
        private const val FILES_DIR_LEGACY = "files/"
        // Список игнорируемых файлов (не будут удаляться)
        private val IGNORED_FILES = setOf(
            "log.txt",
            "crash.txt",
            "cef.log",
            "app_logcat.txt",
            "gta_sa.set",
            "gtasatelem.set",
            "settings.ini",
            "control_settings.json",
            "graphic_settings.json",
            "interface_settings.json",
            "on_foot_button_settings.json",
            "on_vehicle_button_settings.json"
        )
        /**
         * Between the first and last file, progress goes to the UI only after more than 100 ms
         * have passed since the previous report.
         */
        private const val UI_UPDATE_THROTTLE_MS = 100L // Throttle для прогресса UI (макс. 10 обновлений в сек)
        
        // Логируем прогресс каждые 10% от общего количества файлов
        private const val LOG_INTERVAL_DIVISOR = 10
        /** Timeouts for the allowed-list manifest fetch. */
        private const val MANIFEST_CALL_TIMEOUT_S = 45L
        /**
         * Both manifest clients get these limits, so a fetch gives up after 8 s if it cannot
         * connect and after 45 s in total.
         */
        private const val MANIFEST_CONNECT_TIMEOUT_S = 8L
        /** Minimum `versionCode` that uses `files_v2/` + `game_files_v2.json`. */
        private const val RESOURCE_SCHEME_V2_MIN_CODE = 144

        /**
         * Remote base path for the game file tree: always **`files_v2/`**.
         */
        fun remoteFilesDir(): String = FILES_DIR_V2

        /**
         * Allowed-list manifest filename: always **`game_files_v2.json`**.
         */
        fun manifestFileName(): String = MANIFEST_V2
    }

    /**
     * Builds the Retrofit client on a builder copy of the given OkHttpClient, so the timeouts
     * apply only to the manifest client. The base URL is AppConfig.gameFilesBaseUrl, but
     * fetchManifest passes a full URL on each call.
     */
    private fun buildManifestApi(client: OkHttpClient): FileVerificationApi =
        Retrofit.Builder()
            .baseUrl(AppConfig.gameFilesBaseUrl)
            .client(
                client.newBuilder()
                    .callTimeout(MANIFEST_CALL_TIMEOUT_S, TimeUnit.SECONDS)
                    .connectTimeout(MANIFEST_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FileVerificationApi::class.java)

    /**
     * Both clients are created on first use. downloadConfig sends every request through api first
     * and uses dohApi only after a TIMEOUT or CONNECTION failure.
     */
    private val api by lazy { buildManifestApi(NetworkModule.downloadClient()) }
    private val dohApi by lazy { buildManifestApi(NetworkModule.downloadDohClient()) }

    /** Fetches the allowed-list manifest from the given URL. */
    private suspend fun fetchManifest(
        api: FileVerificationApi,
        url: String
    ): CdnFetchResult<GameFilesConfig> =
        try {
            // An unsuccessful status or an empty body becomes a Failure carrying the HTTP code and
            // message. Only the exception branch below classifies a failureType.
            val response = api.getGameFilesConfig(url)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                CdnFetchResult.Success(body)
            } else {
                CdnFetchResult.Failure(url, statusCode = response.code(), reason = response.message())
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of retrying over DoH and other CDNs.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a timeout or an unreachable host, is returned as a
            // Failure rather than thrown. This lets the DoH retry and the remaining CDNs run, and
            // the classified type decides whether downloadConfig retries.
            CdnFetchResult.Failure(
                url,
                statusCode = null,
                reason = e.message ?: e.javaClass.simpleName,
                failureType = ConfigFailureClassifier.classify(null, e),
                exceptionClass = ConfigFailureClassifier.rootExceptionClass(e)
            )
        }
    
    /**
     * Проверяет файлы игры (при fullIntegrity — с полной проверкой CRC32).
     * Возвращает список файлов, которые нужно скачать.
     */
    suspend fun verifyFiles(
        fullIntegrity: Boolean = false,
        progressCallback: suspend (progress: Int, status: String) -> Unit
    ): List<GameFileInfo> = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting file verification (fullIntegrity=$fullIntegrity)")
        
        // 1. Загружаем конфиг с сервера и сразу очищаем устаревшие файлы
        progressCallback(0, "Завантаження конфігурації...")
        // Unlike verifyForLaunch, this method catches nothing, so a failed config fetch or cleanup
        // reaches the caller as an exception.
        val config = downloadConfig()
        Log.d(TAG, "Config downloaded: ${config.total_files} files, version ${config.version}")
        
        val externalDir = context.getExternalFilesDir(null)!!

        progressCallback(0, "Очищення зайвих файлів...")
        // Cleanup must use the freshly fetched manifest because it deletes from disk. It runs
        // before the check, so only listed files remain to be examined.
        cleanObsoleteFiles(externalDir, config)

        // 2. Проверяем файлы
        collectInvalidFiles(
            config, externalDir, fullIntegrity, progressCallback,
            statusText = if (fullIntegrity) "Перевірка цілісності файлів..." else "Перевірка файлів гри..."
        )
    }

    /**
     * Быстрая проверка перед запуском игры.
     *
     * Всегда скачивает актуальный game_files_v2.json и проверяет файлы
     * без полной проверки CRC32 (fullIntegrity = false).
     *
     * При наличии недокаченных файлов возвращает [LaunchIntegrityResult.NeedsDownload].
     */
    suspend fun verifyForLaunch(
        progressCallback: suspend (progress: Int, status: String) -> Unit
    ): LaunchIntegrityResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting pre-launch file verification")
            progressCallback(0, "Завантаження конфігурації...")

            val config = downloadConfig()
            Log.d(TAG, "Pre-launch config downloaded: ${config.total_files} files, version ${config.version}")

            // Any exception from here on, including a missing external directory, ends in the
            // Error result below.
            val externalDir = context.getExternalFilesDir(null)!!
            val invalidFiles = collectInvalidFiles(
                config, externalDir, fullIntegrity = false, progressCallback,
                statusText = "Перевірка файлів гри..."
            )

            if (invalidFiles.isEmpty()) {
                Log.d(TAG, "Pre-launch verification passed")
                LaunchIntegrityResult.Ok
            } else {
                Log.d(TAG, "Pre-launch verification failed: ${invalidFiles.size} files need download")
                LaunchIntegrityResult.NeedsDownload(invalidFiles)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the general catch does not turn an aborted launch
            // check into an Error result.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Pre-launch verification error", e)
            // The error text is the exception message, or a fixed fallback when the exception has
            // none.
            LaunchIntegrityResult.Error(e.message ?: "Помилка перевірки файлів гри")
        }
    }

    /**
     * Проходит по всем файлам конфига и возвращает список недокаченных.
     * Прогресс отправляется в UI не чаще, чем раз в [UI_UPDATE_THROTTLE_MS].
     * В режиме полной проверки фиксируются правильные CRC32 в [fileHashDao].
     */
    private suspend fun collectInvalidFiles(
        config: GameFilesConfig,
        externalDir: File,
        fullIntegrity: Boolean,
        progressCallback: suspend (progress: Int, status: String) -> Unit,
        statusText: String
    ): List<GameFileInfo> {
        val invalidFiles = mutableListOf<GameFileInfo>()
        // With an empty manifest the loop never runs, no progress is reported and an empty list is
        // returned.
        val totalFiles = config.files.size
        var checkedFiles = 0
        var lastUiUpdateTime = 0L
        // The +1 keeps logInterval at 1 or more, so the modulo below never divides by zero. For
        // example, 250 files give 250/10+1 = 26, and progress is logged at 26, 52, … 234.
        val logInterval = totalFiles / LOG_INTERVAL_DIVISOR + 1

        for (file in config.files) {
            if (needsDownload(file, externalDir, fullIntegrity)) {
                invalidFiles.add(file)
                Log.d(TAG, "File needs download: ${file.path}")
            }

            checkedFiles++
            val now = System.currentTimeMillis()
            // The first and last files always report, so the UI gets an early value and ends on
            // 100. lastUiUpdateTime starts at 0, so the first file would pass the time test
            // anyway.
            if (checkedFiles == 1 || checkedFiles == totalFiles || now - lastUiUpdateTime > UI_UPDATE_THROTTLE_MS) {
                // This percentage counts files, not bytes. For example, 3 of 7 files gives 3*100/7
                // = 42.
                val progress = if (totalFiles > 0) checkedFiles * 100 / totalFiles else 0
                progressCallback(progress, statusText)
                lastUiUpdateTime = now
            }

            if (checkedFiles % logInterval == 0) {
                Log.d(TAG, "Verification progress: $checkedFiles/$totalFiles")
            }
        }

        Log.d(TAG, "Verification complete: ${invalidFiles.size} files need download")
        return invalidFiles
    }
    
    /**
     * Удаляет файлы, которых нет в конфиге сервера.
     * Игнорирует системные файлы и файлы в списке исключений.
     */
    private fun cleanObsoleteFiles(externalDir: File, config: GameFilesConfig) {
        // Local paths are compared with manifest paths exactly. Manifest entries must therefore be
        // relative to the external directory and use '/' separators, or the matching file is
        // deleted.
        val filesInConfig = config.files.map { it.path }.toSet()
        
        var deletedCount = 0
        
        // The walk deletes regular files as it goes and leaves directories for
        // cleanEmptyDirectories.
        externalDir.walkTopDown().forEach { file ->
            if (!file.isFile) return@forEach
            
            // Получаем относительный путь (с единым разделителем "/")
            val relativePath = file.relativeTo(externalDir).path.replace("\\", "/")
            
            // The browser files, support logs and ignored files are kept.
            if (relativePath.startsWith("cef/") || 
                relativePath == "cef_build.zip" || 
                relativePath.startsWith("support_logs/") ||
                IGNORED_FILES.contains(file.name)) {
                // Kept names are matched by file name at any depth. cef/ and support_logs/ are
                // matched by path prefix from the root.
                return@forEach
            }
            
            // Игнорируем временные файлы и архивы распаковки
            if (file.name.endsWith(".temp") || file.name.endsWith(".vrpk") || file.name.endsWith(".vchunks")) {
                // Partial downloads and archives that are still being unpacked survive cleanup
                // even though the manifest never lists them.
                return@forEach
            }
            
            // Если файла нет в списке разрешенных - удаляем
            if (relativePath !in filesInConfig) {
                Log.d(TAG, "Deleting obsolete file: $relativePath")
                // A failed delete is only logged. The file stays in place and the walk continues.
                if (file.delete()) {
                    deletedCount++
                } else {
                    Log.w(TAG, "Failed to delete obsolete file: $relativePath")
                }
            }
        }
        
        // Рекурсивно удаляем пустые папки
        cleanEmptyDirectories(externalDir)
        Log.d(TAG, "Obsolete files cleanup complete: $deletedCount files deleted")
    }
    
    /**
     * Recursion is post-order: children are emptied first, so a chain of empty folders a/b/c goes
     * bottom-up in one pass. The root directory passed in is never deleted.
     */
    private fun cleanEmptyDirectories(dir: File) {
        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                cleanEmptyDirectories(child)
                // Если папка пуста (после очистки детей), удаляем
                if (child.listFiles()?.isEmpty() == true) {
                    Log.d(TAG, "Removing empty directory: ${child.name}")
                    child.delete()
                }
            }
        }
    }
    
    /**
     * Each CDN base gets one attempt through the system DNS path and, only for TIMEOUT or
     * CONNECTION failures, one DoH attempt whose result is returned as it is. What happens when
     * every CDN fails is up to CdnManager.tryEachCdn.
     */
    private suspend fun downloadConfig(): GameFilesConfig = withContext(Dispatchers.IO) {
        val manifestFile = manifestFileName()
        Log.d(TAG, "Using game-files manifest: $manifestFile (versionCode=180)")
        
        // Пробуем каждый CDN сервер. При TIMEOUT/CONNECTION повторяем запрос
        // к тому же CDN через DoH, в обход системного DNS.
        CdnManager.tryEachCdn { cdnBase ->
            val url = "$cdnBase$manifestFile"
            val primary = fetchManifest(api, url)
            if (primary is CdnFetchResult.Failure &&
                (primary.failureType == ConfigFailureType.TIMEOUT ||
                    primary.failureType == ConfigFailureType.CONNECTION)
            ) {
                Log.w(TAG, "Manifest fetch failed (${primary.failureType}) via system DNS, retrying $url over DoH")
                fetchManifest(dohApi, url)
            } else {
                primary
            }
        }
    }
    
    /**
     * Returns true when the file must be downloaded and false when it can be kept.
     */
    private suspend fun needsDownload(file: GameFileInfo, externalDir: File, fullIntegrity: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Checks run cheapest first: existence, kept names, size, the cached hash, and only then
        // the file contents.
        val localFile = File(externalDir, file.path)
        
        if (!localFile.exists()) {
            Log.d(TAG, "File doesn't exist: ${file.path}")
            return@withContext true
        }
        
        // A listed file with a kept name is never downloaded again once it exists, whatever its
        // size or hash.
        if (localFile.name in IGNORED_FILES) {
            Log.d(TAG, "File is ignored: ${file.path}")
            return@withContext false
        }
        
        if (localFile.length() != file.size) {
            Log.d(TAG, "File size mismatch: ${file.path}")
            return@withContext true
        }
        
        // A stored hash that differs from the manifest's means the server lists a new version, so
        // the file is fetched without being hashed.
        val cachedHash = fileHashDao.getFileHash(file.path)
        if (cachedHash != null && cachedHash.hash != file.hash) {
            Log.d(TAG, "Server hash changed for ${file.path}")
            return@withContext true
        }
        
        // The algorithm name is compared case-insensitively. A sha256 file is hashed on every
        // check, whatever fullIntegrity is.
        when (file.hash_algorithm.lowercase()) {
            "sha256" -> {
                val isValid = HashUtils.verifyFileHash(localFile, file.hash, "sha256")
                if (!isValid) {
                    Log.d(TAG, "SHA256 verification failed for ${file.path}")
                }
                !isValid
            }
            "crc32" -> {
                // In quick mode a CRC32 file is trusted only when the database has a record whose
                // lastModified equals the file's. A file never recorded by a full pass, or touched
                // since, is downloaded again rather than hashed.
                if (!fullIntegrity) {
                    if (cachedHash == null) {
                        Log.d(TAG, "CRC32 file not in database: ${file.path}")
                        return@withContext true
                    }
                    if (cachedHash.lastModified != localFile.lastModified()) {
                        Log.d(TAG, "CRC32 file modified: ${file.path}")
                        return@withContext true
                    }
                } else {
                    // Full mode hashes the file and, on a match, stores its current lastModified
                    // so that the next quick check passes it.
                    val isValid = HashUtils.verifyFileHash(localFile, file.hash, "crc32")
                    if (!isValid) {
                        Log.d(TAG, "CRC32 verification failed for ${file.path}")
                        return@withContext true
                    } else {
                         // Файл валиден, но нужно сохранить его lastModified в базу, чтобы
                         // в следующий раз "обычная" проверка его пропускала
                         saveVerifiedFileHash(file, localFile)
                    }
                }
                // Reached when a quick check found a matching record or a full check confirmed the
                // CRC32.
                false
            }
            else -> {
                Log.w(TAG, "Unknown hash algorithm: ${file.hash_algorithm} for ${file.path}")
                // A file whose algorithm is not recognised cannot be verified, so it is always
                // downloaded.
                true
            }
        }
    }

    /**
     * Stores the manifest's hash, size and algorithm with the file's current lastModified.
     * needsDownload looks this record up by path and compares its hash and timestamp on later
     * checks.
     */
    private suspend fun saveVerifiedFileHash(file: GameFileInfo, localFile: File) {
        fileHashDao.saveFileHash(
            FileHashEntity(
                filePath = file.path,
                hash = file.hash,
                lastModified = localFile.lastModified(),
                size = file.size,
                hashAlgorithm = file.hash_algorithm,
                lastChecked = System.currentTimeMillis()
            )
        )
    }
}
