package com.ixvitec.online.core.util

/**
 * Byte / speed formatting.
 *
 * Uses binary (IEC) units: 1 MB = 1024² bytes.
 */
object FormatUtils {

    private const val KB = 1024.0
    private const val MB = KB * 1024.0
    private const val GB = MB * 1024.0

    /**
     * Formats [bytes] as a human-readable size, e.g. `"123.45 MB"` or
     * `"2.10 GB"`. Boundary check uses `>=` so exact GB values render as GB
     * rather than as rounded MB.
     */
    fun formatBytes(bytes: Long): String {
        val b = bytes.toDouble()
        return when {
            // Anything below 1 GB, including values under 1 MB, renders as MB. For example,
            // 524,288 bytes gives "0.50 MB".
            b >= GB -> "%.2f GB".format(b / GB)
            else -> "%.2f MB".format(b / MB)
        }
    }

    /**
     * Formats a transfer speed in bytes/sec, e.g. `"15.20 MB/s"`.
     */
    fun formatSpeed(bytesPerSecond: Long): String {
        // For example, 15,938,355 B/s ÷ 1,048,576 gives about 15.20, so "15.20 MB/s".
        val mbps = bytesPerSecond / MB
        return "%.2f MB/s".format(mbps)
    }
}
