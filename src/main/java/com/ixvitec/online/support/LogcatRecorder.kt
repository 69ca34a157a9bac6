package com.ixvitec.online.support

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Continuously records this process's logcat (`logcat --pid=<our pid>`) to a
 * rolling file in Android/data:
 *   /storage/emulated/0/Android/data/<pkg>/files/app_logcat.txt
 *
 * The file is trimmed when it grows too large, and each run starts with a
 * session marker so runs are easy to tell apart.
 */
object LogcatRecorder {

    private const val TAG = "LogcatRecorder"

    private const val LOG_FILE_NAME = "app_logcat.txt"

    // Keep the rolling log bounded: once it grows past HIGH_WATER bytes,
    // truncate to the last LOW_WATER bytes so it never runs away.
    private const val HIGH_WATER_BYTES = 30L * 1024 * 1024   // 30 MB
    /**
     * Trimming leaves 5 MB of headroom before the next trim; e.g. a 31 MB file keeps its last 25
     * MB and skips 6 MB.
     */
    private const val LOW_WATER_BYTES  = 25L * 1024 * 1024   // keep last 25 MB

    /**
     * Guards started, logcatProcess and writerThread, and serializes start, flushBuffer and the
     * writer's teardown.
     */
    private val lock = Any()
    @Volatile
    private var started = false
    private var logcatProcess: Process? = null
    private var writerThread: Thread? = null

    /** File the recorder appends to in Android/data (visible to the user). */
    fun logFile(context: Context): File =
        File(context.getExternalFilesDir(null), LOG_FILE_NAME)

    /**
     * Append the app's CURRENT logcat buffer (`logcat -d`) to the recorder file,
     * under a timestamped header. Blocks until `logcat -d` has finished.
     */
    fun flushBuffer(context: Context) {
        synchronized(lock) {
            val out = logFile(context)
            try {
                val proc = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat", "-d",
                        "-v", "threadtime",
                        "--pid=${android.os.Process.myPid()}"
                    )
                )
                // Read all output before waitFor; waiting first could stall if logcat fills the
                // pipe.
                val text = proc.inputStream.bufferedReader().readText()
                proc.waitFor()
                // A blank dump writes nothing, not even the header.
                if (text.isBlank()) return
                BufferedWriter(OutputStreamWriter(FileOutputStream(out, true), Charsets.UTF_8), 8192).use { w ->
                    w.newLine()
                    w.write("----- logcat buffer flush ${timestamp()} -----")
                    w.newLine()
                    w.write(text)
                    // Keeps the next appended line from joining the last dumped line.
                    if (!text.endsWith("\n")) w.newLine()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to flush logcat buffer", e)
            }
        }
    }

    /**
     * Start streaming our logcat to the rolling file. Idempotent. Writes a session
     * marker (plus app version + pid) so one run is easy to tell apart from another.
     */
    fun start(context: Context) {
        synchronized(lock) {
            // The writer's finally resets started, so once logcat ends a later start launches a
            // new one.
            if (started) return

            val out = logFile(context)
            // The marker is appended before trimming; it sits at the tail, so the trim keeps it.
            appendSessionMarker(context, out)
            // Trimming happens only here, so the file can grow past HIGH_WATER_BYTES during one
            // long run.
            trimIfNeeded(out)

            try {
                // -v threadtime gives "MM-DD HH:MM:SS.mmm  PID TID LEVEL/Tag: msg".
                val proc = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat",
                        "-v", "threadtime",
                        "--pid=${android.os.Process.myPid()}"
                    )
                )
                logcatProcess = proc
                // Set only after exec succeeds, so a failed exec leaves the recorder restartable.
                started = true

                val t = Thread({
                    try {
                        BufferedWriter(OutputStreamWriter(FileOutputStream(out, true), Charsets.UTF_8), 8192)
                            .use { w ->
                                proc.inputStream.bufferedReader().useLines { lines ->
                                    lines.forEach { line ->
                                        w.write(line)
                                        w.newLine()
                                        // Each line reaches the file at once, so a crash or kill
                                        // loses none and a flush dump lands after it.
                                        w.flush()
                                    }
                                }
                            }
                    } catch (e: Exception) {
                        Log.w(TAG, "Logcat writer stopped", e)
                    } finally {
                        // This blocks until start releases the lock, so the reset always runs
                        // after the writerThread assignment below.
                        synchronized(lock) {
                            started = false
                            logcatProcess = null
                            writerThread = null
                        }
                    }
                }, "LogcatRecorder")
                // A daemon thread does not keep the process alive on its own.
                t.isDaemon = true
                t.start()
                writerThread = t
            } catch (e: Exception) {
                started = false
                logcatProcess = null
                Log.e(TAG, "Failed to start logcat recorder", e)
            }
        }
    }

    private fun appendSessionMarker(context: Context, out: File) {
        try {
            BufferedWriter(OutputStreamWriter(FileOutputStream(out, true), Charsets.UTF_8), 8192)
                .use { w ->
                    w.newLine()
                    w.write("===== Session start ${timestamp()} | v1.8.0-web (180) | pid=${android.os.Process.myPid()} =====")
                    w.newLine()
                }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to append session marker", e)
        }
    }

    /** If the log exceeds HIGH_WATER, keep only the trailing LOW_WATER bytes. */
    private fun trimIfNeeded(out: File) {
        try {
            // A missing file or one at or below 30 MB is left alone.
            if (!out.exists() || out.length() <= HIGH_WATER_BYTES) return
            val keepFrom = out.length() - LOW_WATER_BYTES
            // Write a truncation marker, then copy the tail into a temp file that replaces the log.
            val marker = "... [logcat truncated, skipped ${keepFrom} bytes] ...\n"
            val tmp = File(out.parentFile, out.name + ".trim.tmp")
            tmp.outputStream().use { dst ->
                dst.write(marker.toByteArray(Charsets.UTF_8))
                RandomAccessFile(out, "r").use { raf ->
                    raf.seek(keepFrom)
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = raf.read(buf)
                        if (n == -1) break
                        dst.write(buf, 0, n)
                    }
                }
            }
            // renameTo can fail, so fall back to copying the temp file over the log.
            if (!tmp.renameTo(out)) {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
            Log.d(TAG, "Trimmed logcat file to ${out.length()} bytes")
        } catch (e: Exception) {
            // On failure the log stays untrimmed, and the temp file may be left behind.
            Log.e(TAG, "Failed to trim logcat file", e)
        }
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
