/*
 * Estimates download speed from a running total of downloaded bytes. update takes samples at least
 * sampleIntervalNs apart and folds each into an exponential moving average, which getSpeedString
 * formats. All three methods synchronize on the instance because they share the counters.
 */
package com.ixvitec.online.download

import com.ixvitec.online.core.util.FormatUtils

class DownloadSpeedCalculator(
    private val sampleIntervalNs: Long = 300_000_000L, // 300 мс
    private val smoothFactor: Double = 0.3 // коэффициент сглаживания (0..1)
) {
    private var lastSpeedBytes = 0L
    private var lastSpeedTime = System.nanoTime()
    private var smoothedSpeed = 0.0

    @Synchronized
    fun reset() {
        lastSpeedBytes = 0L
        lastSpeedTime = System.nanoTime()
        smoothedSpeed = 0.0
    }

    /**
     * Обновляет расчёт скорости.
     * @param downloadedBytes текущее значение скачанных байт
     */
    @Synchronized
    fun update(downloadedBytes: Long) {
        val now = System.nanoTime()

        // Если прогресс был сброшен → сброс счётчика
        if (downloadedBytes < lastSpeedBytes) {
            // Only the baseline moves and the smoothed value is kept, so the next sample measures
            // from the new lower total.
            lastSpeedBytes = downloadedBytes
            lastSpeedTime = now
            return
        }

        val timeDeltaNs = now - lastSpeedTime
        // Calls closer together than the interval change nothing; for example, 600,000 bytes over
        // 300 ms gives 2,000,000 B/s.
        if (timeDeltaNs >= sampleIntervalNs) {
            val bytesDelta = downloadedBytes - lastSpeedBytes
            val instantSpeed = (bytesDelta.toDouble() * 1_000_000_000.0) / timeDeltaNs // байт/с

            smoothedSpeed = if (smoothedSpeed == 0.0) {
                instantSpeed
            } else {
                // For example, a previous 1,000,000 and an instant 2,000,000 give 0.3·2,000,000 +
                // 0.7·1,000,000 = 1,300,000.
                smoothFactor * instantSpeed + (1 - smoothFactor) * smoothedSpeed
            }

            lastSpeedBytes = downloadedBytes
            lastSpeedTime = now
        }
    }

    @Synchronized
    fun getSpeedString(): String = FormatUtils.formatSpeed(smoothedSpeed.toLong())
}
