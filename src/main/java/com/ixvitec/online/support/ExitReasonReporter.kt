package com.ixvitec.online.support

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reports abnormal process terminations (ANR, native/JVM crash, low memory, …)
 * recorded by the platform via [ActivityManager.getHistoricalProcessExitReasons].
 *
 * The recent exit history is written to a file in Android/data, every exit newer
 * than the last reported one is logged, and the noteworthy ones are forwarded to
 * Sentry. For ANRs the trace collected by the platform is also dumped to a file.
 *
 * Only ApplicationExitInfo records newer than the last one we saw get emitted,
 * so restarting the app never re-spams Sentry.
 */
object ExitReasonReporter {

    private const val TAG = "ExitReasonReporter"
    private const val PREFS = "exit_reason_reporter"
    private const val KEY_LAST_REPORTED_TS = "last_reported_timestamp"
    private const val REPORT_FILE_NAME = "exit_reasons.txt"
    private const val MAX_RECORDS = 10
    private const val MAX_ANR_TRACE_BYTES = 512 * 1024

    /**
     * Collect unseen historical exit reasons, persist them to
     * Android/data/<pkg>/files/exit_reasons.txt, log them, and report noteworthy
     * ones to Sentry (also dumping the raw ANR trace when available).
     */
    fun reportLastExits(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices skip all
        // reporting without touching prefs or files.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            // pid 0 asks for every process of this package; at most MAX_RECORDS (10) records come
            // back, so exits older than those are never seen here.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_RECORDS)
            if (exits.isEmpty()) return

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Defaults to 0, so on the first run every returned exit counts as unseen.
            val lastReported = prefs.getLong(KEY_LAST_REPORTED_TS, 0L)

            // Mirror the full history (not just the new ones) to a file in
            // Android/data so every exit is inspectable on the device.
            val dir = context.getExternalFilesDir(null)
            if (dir != null) {
                // Overwrites the file each run, so it only ever holds the records returned by this
                // call.
                File(dir, REPORT_FILE_NAME).writeText(
                    exits.joinToString("\n\n") { describe(it) } + "\n"
                )
            }

            // Strictly newer than the watermark; an exit with exactly the stored timestamp is
            // treated as already reported.
            val unseen = exits.filter { it.timestamp > lastReported }
            unseen.forEach { info ->
                Log.w(TAG, "Previous process exit: ${describe(info)}")
                if (isNoteworthy(info)) {
                    sendToSentry(info)
                    // Trace files need the external dir; when it is null, the ANR still goes to
                    // Sentry but no trace is written.
                    if (info.reason == ApplicationExitInfo.REASON_ANR && dir != null) {
                        dumpAnrTrace(info, dir)
                    }
                }
            }

            // Advance the watermark even if everything was filtered out, so
            // ignored exits (EXIT_SELF, USER_REQUESTED, …) aren't re-scanned forever.
            prefs.edit().putLong(KEY_LAST_REPORTED_TS, exits.maxOf { it.timestamp }).apply()
        } catch (e: Exception) {
            // Any failure skips the watermark update, so the next run re-scans these exits, and
            // ones already sent before the failure are sent again.
            Log.e(TAG, "Failed to read historical exit reasons", e)
        }
    }

    /**
     * Reasons not listed here (EXIT_SELF, USER_REQUESTED, USER_STOPPED, UNKNOWN, OTHER, …) are
     * still logged and written to the file, but never sent to Sentry.
     */
    private fun isNoteworthy(info: ApplicationExitInfo): Boolean = when (info.reason) {
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_PERMISSION_CHANGE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> true
        else -> false
    }

    private fun sendToSentry(info: ApplicationExitInfo) {
        // When Sentry is off, the exit is dropped rather than queued; the watermark still
        // advances, so it is never sent later.
        if (!Sentry.isEnabled()) return

        // Crashes, ANRs and low-memory kills are ERROR; the other noteworthy reasons are WARNING.
        val level = when (info.reason) {
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_LOW_MEMORY -> SentryLevel.ERROR
            else -> SentryLevel.WARNING
        }

        Sentry.captureMessage("Process died: ${reasonName(info.reason)}", level) { scope ->
            scope.level = level
            scope.setTag("exit.reason", reasonName(info.reason))
            scope.setTag("exit.importance", importanceName(info.importance))
            scope.setExtra("exit.status", info.status.toString())
            scope.setExtra("exit.rss_kb", (info.rss / 1024).toString())
            scope.setExtra("exit.pss_kb", (info.pss / 1024).toString())
            scope.setExtra("exit.timestamp", formatTime(info.timestamp))
            // A null description becomes an empty string.
            scope.setExtra("exit.description", info.description ?: "")
            scope.setExtra("exit.pid", info.pid.toString())
        }
    }

    /** Write the platform's captured ANR trace to a file in Android/data for inspection. */
    private fun dumpAnrTrace(info: ApplicationExitInfo, dir: File) {
        try {
            // A null stream means the platform kept no trace; nothing is written or logged then.
            info.traceInputStream?.use { input ->
                val out = File(dir, "anr_trace_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(info.timestamp))}.txt")
                // The file name has one-second resolution, so two ANRs in the same second write to
                // the same file.
                out.outputStream().use { output ->
                    var remaining = MAX_ANR_TRACE_BYTES
                    val buf = ByteArray(8 * 1024)
                    // The limit is checked before each read, so the file can exceed
                    // MAX_ANR_TRACE_BYTES by less than one 8 KiB buffer; e.g. 100 bytes left plus
                    // a full read writes 8192.
                    while (remaining > 0) {
                        val read = input.read(buf)
                        // Zero is treated like end of stream (-1) so the loop cannot spin.
                        if (read <= 0) break
                        output.write(buf, 0, read)
                        remaining -= read
                    }
                }
                Log.w(TAG, "ANR trace saved to ${out.name} (${out.length()} bytes)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dump ANR trace", e)
        }
    }

    /**
     * One field per line; reportLastExits separates records with a blank line.
     */
    private fun describe(info: ApplicationExitInfo): String = buildString {
        append("time=${formatTime(info.timestamp)}").append('\n')
        append("reason=${reasonName(info.reason)} (${info.reason})").append('\n')
        append("status=${info.status}").append('\n')
        append("importance=${importanceName(info.importance)}").append('\n')
        append("pid=${info.pid}").append('\n')
        append("rss=${info.rss / 1024} kB").append('\n')
        append("pss=${info.pss / 1024} kB").append('\n')
        append("description=${info.description ?: ""}")
    }

    /**
     * Unlisted codes keep their number, e.g. 99 gives "REASON_99".
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH_JVM"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "REASON_$reason"
    }

    private fun importanceName(importance: Int): String = when (importance) {
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "FOREGROUND_SERVICE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
        else -> "IMPORTANCE_$importance"
    }

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe; output uses the
     * device's default time zone.
     */
    private fun formatTime(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))
}
