/*
 * Collects diagnostic files into a timestamped zip under the external files dir for support.
 * createZip copies device info, the recorder's logcat file, a fixed list of game logs, the newest
 * profiler dumps and the newest ANR traces into a hidden staging directory. It then zips that
 * directory with zipDirectory. Every copied file goes through copyWithTailLimit, so oversized logs
 * keep only their tail. The staging directory is deleted in the finally block whether or not
 * zipping worked, and a failed run deletes the partial zip.
 */
package com.ixvitec.online.support

import android.content.Context
import android.os.Build
import android.util.Log
import com.ixvitec.game.ui.pause_menu.SettingsUtil
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SupportLogBundle {
    private const val TAG = "SupportLogBundle"
    /**
     * Default per-file cap of 2 MiB; the logcat copy is given the larger cap below instead.
     */
    private const val MAX_FILE_BYTES = 2L * 1024L * 1024L
    private const val MAX_LOGCAT_BYTES = 20L * 1024L * 1024L

    /**
     * Looked up directly in the external files dir; names that do not exist are skipped without
     * error.
     */
    private val GAME_LOG_FILES = listOf(
        "log.txt",
        "cef.log",
        "crash.txt",
        "exit_reasons.txt",
        "game_perf.log",
        "stream_perf.log",
    )

    /**
     * Returns null if external storage is unavailable, if any step throws, or if the finished zip
     * is missing or zero bytes.
     */
    fun createZip(context: Context): File? {
        val baseDir = context.getExternalFilesDir(null)
        if (baseDir == null) {
            Log.e(TAG, "External files dir unavailable")
            return null
        }

        val outDir = File(baseDir, "support_logs").apply { mkdirs() }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val outputZip = File(outDir, "ixvitec_logs_$timestamp.zip")
        // The staging directory shares the zip's timestamp and sits beside it, but only staging is
        // walked, so the zip never includes itself.
        val staging = File(outDir, ".tmp_$timestamp")

        try {
            staging.mkdirs()
            File(staging, "device_info.txt").writeText(buildDeviceInfo(context))

            // flushBuffer runs before the existence check and copy, so whatever it writes to the
            // log file is part of the bundle.
            LogcatRecorder.flushBuffer(context)
            val logcatSrc = LogcatRecorder.logFile(context)
            if (logcatSrc.exists()) {
                copyWithTailLimit(logcatSrc, File(staging, "app_logcat.txt"), MAX_LOGCAT_BYTES)
            }

            for (name in GAME_LOG_FILES) {
                val src = File(baseDir, name)
                if (src.exists()) {
                    copyWithTailLimit(src, File(staging, name))
                }
            }

            addProfilerDumps(baseDir, staging)
            addAnrTraces(baseDir, staging)

            zipDirectory(staging, outputZip)
            return if (outputZip.exists() && outputZip.length() > 0) outputZip else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create support log bundle", e)
            outputZip.delete()
            return null
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun addProfilerDumps(baseDir: File, staging: File) {
        // Only the newest profiler dumps (.csv / .txt) are included
        val dir = File(baseDir, "SAMP")
        if (!dir.isDirectory) return
        // listFiles yields null for an unreadable directory, which ends the method; otherwise the
        // six most recently modified matches are kept.
        val dumps = dir.listFiles { f ->
            f.isFile && f.name.startsWith("profiler_") &&
            (f.name.endsWith(".csv") || f.name.endsWith(".txt"))
        }?.sortedByDescending { it.lastModified() }?.take(6) ?: return
        if (dumps.isEmpty()) return
        val outDir = File(staging, "profiler")
        outDir.mkdirs()
        for (f in dumps) copyWithTailLimit(f, File(outDir, f.name))
    }

    private fun addAnrTraces(baseDir: File, staging: File) {
        // Same selection as the profiler dumps, but from the top of baseDir and limited to the
        // three newest traces.
        val dumps = baseDir.listFiles { f ->
            f.isFile && f.name.startsWith("anr_trace_") && f.name.endsWith(".txt")
        }?.sortedByDescending { it.lastModified() }?.take(3) ?: return
        if (dumps.isEmpty()) return
        val outDir = File(staging, "anr")
        outDir.mkdirs()
        for (f in dumps) copyWithTailLimit(f, File(outDir, f.name))
    }

    private fun buildDeviceInfo(context: Context): String {
        // The report timestamp is in UTC, while the zip file name uses the device's local time.
        val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        return buildString {
            appendLine("package=${context.packageName}")
            appendLine("version=1.8.0-web (180)")
            appendLine("build_type=release")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android_api=${Build.VERSION.SDK_INT}")
            appendLine("android_release=${Build.VERSION.RELEASE}")
            appendLine("abi=${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}")
            appendLine("timestamp=$ts")
            appendLine()
            appendLine("# graphics settings (SAMP/player_settings/graphic_settings.json)")
            // runCatching keeps a failing graphics dump from aborting the bundle; the error
            // message is written in its place.
            runCatching { SettingsUtil.dumpGraphicsForSupport(context) }
                .onSuccess { append(it) }
                .onFailure { appendLine("graphics.error=${it.message}") }
        }
    }

    private fun copyWithTailLimit(
        source: File,
        target: File,
        maxBytes: Long = MAX_FILE_BYTES,
    ) {
        // A file at or under the cap is copied whole, replacing any existing target.
        if (source.length() <= maxBytes) {
            source.copyTo(target, overwrite = true)
            return
        }

        // Keep only the last maxBytes of the file, prefixed with a truncation marker
        val skipped = source.length() - maxBytes
        target.outputStream().use { output ->
            output.write("... [truncated, skipped $skipped bytes] ...\n".toByteArray(Charsets.UTF_8))
            RandomAccessFile(source, "r").use { raf ->
                raf.seek(skipped)
                val buffer = ByteArray(8192)
                while (true) {
                    val read = raf.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    private fun zipDirectory(directory: File, output: File) {
        // Closing the stream through use finishes the archive, which must happen before createZip
        // checks its length.
        ZipOutputStream(output.outputStream().buffered()).use { zip ->
            directory.walkTopDown()
                .filter { it.isFile }
                .forEach { file ->
                    val entryName = file.relativeTo(directory).path.replace("\\", "/")
                    zip.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
        }
    }
}
