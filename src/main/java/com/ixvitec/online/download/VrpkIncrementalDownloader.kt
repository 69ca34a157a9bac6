package com.ixvitec.online.download

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.ixvitec.online.download.models.GameFileInfo
import com.ixvitec.online.network.NetworkModule
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загрузка только изменившихся кадров .vrpk.
 *
 * Для каждого .vrpk рядом хранится манифест <file>.vchunks (JSON). По новому манифесту с сервера
 * качаются Range-запросами заголовок, TOC и кадры, которых нет в старом файле; кадры с совпадающим
 * hash копируются локально из старого файла. Сборка идет во временный .inc.tmp, после сверки sha256
 * он заменяет старый файл, а новый манифест записывается в .vchunks.
 *
 * При любой ошибке возвращается null — вызывающий качает файл целиком.
 */
object VrpkIncrementalDownloader {
    private const val TAG = "VrpkIncremental"
    private const val COPY_BUF = 64 * 1024

    /** Таймауты на загрузку манифеста .vchunks. */
    private const val MANIFEST_CALL_TIMEOUT_S = 45L

    private const val MANIFEST_CONNECT_TIMEOUT_S = 8L

    /** Тумблер инкрементала (true по умолчанию). false — всегда загрузка целиком. */
    @Volatile
    var enabled: Boolean = true

    private val gson = Gson()

    /**
     * Taken from NetworkModule on every access.
     */
    private val client: OkHttpClient
        get() = NetworkModule.downloadClient()

    /** Клиент загрузок с короткими таймаутами для манифестов. */
    private val manifestClient: OkHttpClient by lazy {
        // Built once from the download client, with shorter timeouts so a missing manifest falls
        // back quickly.
        NetworkModule.downloadClient().newBuilder()
            .callTimeout(MANIFEST_CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .connectTimeout(MANIFEST_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
            .build()
    }

    /** Кэш разобранных манифестов по точной URL. */
    private val manifestCache = ConcurrentHashMap<String, Manifest>()

    fun clearManifestCache() {
        manifestCache.clear()
    }

    /** Новый манифест по точной URL (из кэша или с сервера). */
    private fun fetchNewManifest(url: String): Manifest? {
        // The key includes ?v=<hash>, so a changed file hash always triggers a fresh fetch.
        manifestCache[url]?.let { return it }
        val bytes = httpGetFull(url) ?: return null
        val m = try {
            gson.fromJson(String(bytes, Charsets.UTF_8), Manifest::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "manifest parse failed ($url): ${e.message}")
            return null
        }
        // Gson yields null for empty input; such a result is not cached.
        if (m != null) manifestCache[url] = m
        return m
    }

    /**
     * Собрать обновленный .vrpk из локального старого файла и Range-запросов.
     *
     * @param fileInfo  config entry (путь, размер, hash)
     * @param baseUrl   базовый URL загрузки
     * @param onProgress(всего записано, скачано из сети)
     * @return количество скачанных байтов, или null → загрузка целиком
     */
    fun tryReconstruct(
        context: Context,
        fileInfo: GameFileInfo,
        baseUrl: String,
        control: CancelControl? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Long? {
        // When disabled, null sends the caller to a whole-file download.
        if (!enabled) return null
        val ext = context.getExternalFilesDir(null) ?: return null
        val vrpk = File(ext, fileInfo.path)
        val chunks = File(ext, fileInfo.path + ".vchunks")
        if (!vrpk.exists() || !chunks.exists()) {
            Log.d(TAG, "no local base for ${fileInfo.path} → fallback to whole download")
            return null
        }
        val rawUrl = "$baseUrl${FileVerificationManager.remoteFilesDir()}${fileInfo.path}"
        val newFrames = "$rawUrl?hash=${fileInfo.hash}&size=${fileInfo.size}"
        val newManifest = "$rawUrl.vchunks?v=${fileInfo.hash}"
        return try {
            val newM = fetchNewManifest(newManifest) ?: return null
            // A null result from an empty base file fails on !! below. The exception is caught and
            // the file is downloaded whole.
            val base = gson.fromJson(chunks.readText(), Manifest::class.java)
            // A manifest with no size or no frames cannot drive reconstruction.
            if (newM.file_size <= 0 || newM.entries.isEmpty()) return null
            // A manifest for another file version would build a file the config does not expect.
            if (newM.file_size != fileInfo.size) {
                Log.w(TAG, "size mismatch manifest=${newM.file_size} vs config=${fileInfo.size}")
                return null
            }
            val wire = reconstruct(vrpk, chunksFile = chunks, url = newFrames, baseM = base!!,
                newM = newM, control = control, onProgress = onProgress)
                ?: return null
            Log.d(TAG, "incremental OK ${fileInfo.path}: downloaded $wire B / ${newM.file_size} B")
            wire
        } catch (e: Exception) {
            Log.w(TAG, "incremental failed for ${fileInfo.path}, fallback to whole: ${e.message}")
            null
        }
    }

    /**
     * Оценка байтов, которые придется скачать инкрементально: заголовок + TOC + кадры,
     * чьих hash нет в локальном манифесте. null, если инкрементал невозможен.
     */
    fun estimateWireBytes(context: Context, fileInfo: GameFileInfo, baseUrl: String): Long? {
        if (!enabled) return null
        val ext = context.getExternalFilesDir(null) ?: return null
        val vrpk = File(ext, fileInfo.path)
        val chunks = File(ext, fileInfo.path + ".vchunks")
        if (!vrpk.exists() || !chunks.exists()) return null
        val rawUrl = "$baseUrl${FileVerificationManager.remoteFilesDir()}${fileInfo.path}"
        val newManifest = "$rawUrl.vchunks?v=${fileInfo.hash}"
        return try {
            val newM = fetchNewManifest(newManifest) ?: return null
            val base = gson.fromJson(chunks.readText(), Manifest::class.java)
            if (newM.file_size <= 0 || newM.entries.isEmpty()) return null
            if (newM.file_size != fileInfo.size) return null
            val baseHashes = HashSet<String>(base.entries.size * 2)
            // Same filter as reconstruct: zero-length records are never used as a copy source.
            for (e in base.entries) if (e.l > 0) baseHashes.add(e.h)
            val missBytes = newM.entries.fold(0L) { acc, e ->
                if (e.l > 0 && !baseHashes.contains(e.h)) acc + e.l else acc
            }
            // Gaps between merged missing frames are not counted, so reconstruct can fetch
            // somewhat more. For example, header 64 + TOC 1000 + missing 5000 gives 6064.
            newM.header_len + newM.toc.len + missBytes
        } catch (e: Exception) {
            Log.w(TAG, "estimateWireBytes failed for ${fileInfo.path}: ${e.message}")
            null
        }
    }

    /**
     * Сохранить .vchunks (базу для инкрементала) после полной загрузки .vrpk, чтобы следующее
     * обновление могло пойти через Range-запросы. Манифест пишется только если его размер совпадает
     * с config и список кадров не пуст.
     */
    fun seedBaseManifest(context: Context, fileInfo: GameFileInfo, baseUrl: String) {
        if (!enabled) return
        // Only .vrpk files get a base manifest.
        if (!fileInfo.path.endsWith(".vrpk", ignoreCase = true)) return
        try {
            val ext = context.getExternalFilesDir(null) ?: return
            val rawUrl = "$baseUrl${FileVerificationManager.remoteFilesDir()}${fileInfo.path}"
            val bytes = httpGetFull("$rawUrl.vchunks?v=${fileInfo.hash}") ?: return
            val m = gson.fromJson(String(bytes, Charsets.UTF_8), Manifest::class.java)
            // Storing a mismatched manifest would make the next incremental attempt build the
            // wrong file.
            if (m == null || m.file_size != fileInfo.size || m.entries.isEmpty()) {
                Log.w(TAG, "seedBaseManifest: skip ${fileInfo.path} (manifest mismatch)")
                return
            }

            val chunksFile = File(ext, fileInfo.path + ".vchunks")
            chunksFile.parentFile?.mkdirs()
            // The raw server bytes are stored; reconstruct later stores the re-serialized manifest
            // instead.
            chunksFile.writeBytes(bytes)
            Log.d(TAG, "seeded base manifest for ${fileInfo.path} (${bytes.size} B)")
        } catch (e: Exception) {
            Log.w(TAG, "seedBaseManifest failed for ${fileInfo.path}: ${e.message}")
        }
    }

    /** Отмена загрузки и регистрация активных запросов. */
    interface CancelControl {
        val isCancelled: Boolean
        fun register(call: Call)
        fun unregister(call: Call)
    }

    /**
     * @return количество скачанных из сети байтов или null при неудаче
     */
    private fun reconstruct(
        vrpkFile: File,
        chunksFile: File,
        url: String,
        baseM: Manifest,
        newM: Manifest,
        control: CancelControl? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Long? {
        // hash → (offset, len) кадра в старом файле
        val baseByHash = HashMap<String, Pair<Long, Long>>(baseM.entries.size * 2)
        // putIfAbsent keeps the first old location when several frames share a hash. Any copy with
        // that hash gives the same bytes.
        for (e in baseM.entries) if (e.l > 0) baseByHash.putIfAbsent(e.h, e.o to e.l)

        var bodyBytes = 0L   // скачано из сети
        var progress = 0L    // всего записано (скачано + скопировано)
        // Network bytes count toward both totals; local copies count only toward total written.
        val body: (Int) -> Unit = { n -> progress += n; bodyBytes += n; onProgress?.invoke(progress, bodyBytes) }
        val copy: (Int) -> Unit = { n -> progress += n; onProgress?.invoke(progress, bodyBytes) }

        val tmp = File(vrpkFile.parentFile, vrpkFile.name + ".inc.tmp")
        try {
            RandomAccessFile(vrpkFile, "r").use { oldF ->
                RandomAccessFile(tmp, "rw").use { out ->
                    out.setLength(newM.file_size)
                    // An empty header range (header_len 0 gives end -1) is skipped as an empty
                    // range. Header and TOC always come from the network because they are never
                    // copied locally.
                    if (!downloadRangeTo(url, 0, newM.header_len - 1L, out, 0, control, body)) return null
                    if (!downloadRangeTo(url, newM.toc.offset, newM.toc.offset + newM.toc.len - 1L, out, newM.toc.offset,
                            control, body)
                    ) return null

                    // Sorting by offset lets adjacent missing frames be merged into one Range
                    // request.
                    val entries = newM.entries.sortedBy { it.o }
                    var i = 0
                    while (i < entries.size) {
                        val e = entries[i]
                        if (e.l == 0L) { i++; continue }
                        val hit = baseByHash[e.h]
                        if (hit != null) {
                            copyRange(oldF, hit.first, hit.second, out, e.o, copy)
                            i++
                            continue
                        }
                        // подряд идущие отсутствующие локально кадры качаются одним Range
                        val start = e.o
                        var endEx = e.o + e.l
                        while (true) {
                            i++
                            if (i < entries.size) {
                                val next = entries[i]
                                // Zero-length records neither end nor extend a missing run; i
                                // still advances past them.
                                if (next.l == 0L) continue
                                // The run grows only while the next frame is missing locally. Any
                                // gap between frames is fetched too: frames at 100 (len 50) and
                                // 160 (len 30) become bytes=100-189.
                                if (baseByHash[next.h] == null) {
                                    endEx = next.o + next.l
                                    continue
                                }
                            }
                            // i is left on the first locally available frame or at the end, so the
                            // outer loop handles that frame next.
                            break
                        }
                        if (!downloadRangeTo(url, start, endEx - 1L, out, start, control, body)) return null
                    }
                }
            }
            // The hash is taken after both files are closed, so every write is flushed into tmp.
            val actual = HashUtils.calculateSHA256(tmp)
            if (actual == null || !actual.equals(newM.file_sha256, ignoreCase = true)) {
                Log.w(TAG, "reconstruct sha256 mismatch (${vrpkFile.name}): got=$actual want=${newM.file_sha256}")
                return null
            }
            // If rename fails, the bytes are copied over the old file instead.
            if (!tmp.renameTo(vrpkFile)) {
                tmp.copyTo(vrpkFile, overwrite = true)
            }
            // The new manifest replaces the base only after the .vrpk is replaced, so .vchunks
            // describes the file on disk.
            chunksFile.writeText(gson.toJson(newM))
            return bodyBytes
        } finally {
            // This runs on every path. After a successful rename there is nothing left to delete.
            tmp.delete()
        }
    }

    /**
     * Range-запрос → запись по destOffset. Ожидается ответ 206, иначе false.
     */
    private fun downloadRangeTo(
        url: String,
        start: Long,
        endInclusive: Long,
        out: RandomAccessFile,
        destOffset: Long,
        control: CancelControl? = null,
        onBytes: ((Int) -> Unit)? = null,
    ): Boolean {
        if (endInclusive < start) return true // пустой range
        // The thrown exception is caught in tryReconstruct, which then returns null.
        if (control != null && control.isCancelled) {
            throw CancellationException("download cancelled")
        }
        val req = Request.Builder().url(url).header("Range", "bytes=$start-$endInclusive")
            .apply { NetworkModule.applyLauncherHeaders(this) }.build()
        val call = client.newCall(req)
        control?.register(call)
        try {
            call.execute().use { resp ->
                if (resp.code != 206) {
                    Log.w(TAG, "expected 206 for range, got ${resp.code} ($url)")
                    return false
                }
                val body = resp.body ?: return false
                out.seek(destOffset)
                body.byteStream().use { input ->
                    val buf = ByteArray(COPY_BUF)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        onBytes?.invoke(n)
                    }
                }
                return true
            }
        } finally {
            // Unregistered even when execute or reading the body throws.
            control?.unregister(call)
        }
    }

    /** Скопировать srcLen байтов старого файла с srcOffset в out по destOffset. */
    private fun copyRange(
        src: RandomAccessFile,
        srcOffset: Long,
        srcLen: Long,
        out: RandomAccessFile,
        destOffset: Long,
        onBytes: ((Int) -> Unit)? = null,
    ) {
        src.seek(srcOffset); out.seek(destOffset)
        val buf = ByteArray(COPY_BUF)
        var remaining = srcLen
        while (remaining > 0) {
            // Reads are capped at the remaining length so no bytes past the frame are copied.
            val n = src.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
            // A short old file throws here; tryReconstruct turns this into a null result.
            if (n < 0) throw EOFException("old vrpk truncated at $srcOffset")
            out.write(buf, 0, n)
            onBytes?.invoke(n)
            remaining -= n
        }
    }

    /** Полный GET (manifest), byte array. null on non-2xx. */
    private fun httpGetFull(url: String): ByteArray? {
        val req = Request.Builder().url(url)
            .apply { NetworkModule.applyLauncherHeaders(this) }.build()
        // execute throws on network failure; every caller catches and falls back.
        manifestClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "manifest GET ${resp.code} ($url)")
                return null
            }
            return resp.body?.bytes()
        }
    }

    // ── Манифест .vchunks (Gson, имена полей как в файле) ──────────
    // Rec: o — смещение кадра, l — длина, h — hash. l == 0 — пустая запись, пропускается.

    private data class Toc(val offset: Long, val len: Long)
    private data class Rec(val o: Long, val l: Long, val h: String)
    private data class Manifest(
        val file_size: Long,
        val file_sha256: String,
        val header_len: Int,
        val toc: Toc,
        val entries: List<Rec>,
    )
}
