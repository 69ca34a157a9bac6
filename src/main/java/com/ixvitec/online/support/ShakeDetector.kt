/*
 * Listens to the accelerometer between start and stop and calls onShake when several large changes
 * in acceleration magnitude arrive close together. onSensorChanged throttles samples, keeps the
 * previous kept reading as a baseline, compares magnitudes and counts peaks inside a time window.
 * resetBaseline and resetPeakWindow clear that state when listening starts or stops, and the peak
 * state is also cleared when a shake fires.
 */
package com.ixvitec.online.support

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects an intentional shake gesture from the accelerometer.
 *
 * Requires several mid-strength motion peaks plus one strong peak in a short window,
 * then debounces repeated triggers.
 */
class ShakeDetector(
    context: Context,
    private val onShake: () -> Unit
) : SensorEventListener {

    /**
     * Times are wall-clock milliseconds; thresholds apply to the change in acceleration magnitude,
     * in m/s², between two kept samples.
     */
    companion object {
        private const val SAMPLE_INTERVAL_MS = 100L
        private const val WARMUP_MS = 600L
        private const val PEAK_THRESHOLD = 10.0f
        private const val MIN_STRONG_DELTA = 14.0f
        private const val REQUIRED_PEAKS = 3
        private const val SHAKE_WINDOW_MS = 700L
        private const val SHAKE_COOLDOWN_MS = 1000L
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without an accelerometer, and then start does nothing.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var lastUpdate = 0L
    private var startedAt = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var peakCount = 0
    private var windowStart = 0L
    private var maxDeltaInWindow = 0f
    private var lastTriggerTime = 0L
    private var hasBaseline = false
    private var listening = false

    fun start() {
        // Returns when already listening, so the listener is never registered twice.
        if (listening || accelerometer == null) return
        resetBaseline()
        // Starts the warm-up; samples that arrive within WARMUP_MS of this point are ignored.
        startedAt = System.currentTimeMillis()
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        listening = true
    }

    fun stop() {
        if (!listening) return
        sensorManager.unregisterListener(this)
        listening = false
        hasBaseline = false
        resetPeakWindow()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val sensorEvent = event ?: return
        if (sensorEvent.sensor?.type != Sensor.TYPE_ACCELEROMETER) return

        val now = System.currentTimeMillis()
        // Processes at most one sample per SAMPLE_INTERVAL_MS. lastUpdate is 0 after a reset, so
        // the first sample is held back only by the warm-up.
        if (now - startedAt < WARMUP_MS || now - lastUpdate < SAMPLE_INTERVAL_MS) return

        val x = sensorEvent.values[0]
        val y = sensorEvent.values[1]
        val z = sensorEvent.values[2]

        // The first kept sample only sets the baseline, and no delta is computed for it.
        if (!hasBaseline) {
            lastX = x
            lastY = y
            lastZ = z
            hasBaseline = true
            lastUpdate = now
            return
        }

        // Compares magnitudes, not vectors, so turning the device without changing the total force
        // gives no delta. For example, a reading of 9.8 followed by 21.0 gives a delta of 11.2,
        // which counts as a peak but not a strong one.
        val acceleration = sqrt(x * x + y * y + z * z)
        val lastAcceleration = sqrt(lastX * lastX + lastY * lastY + lastZ * lastZ)
        val delta = abs(acceleration - lastAcceleration)

        // An expired window is cleared before the new sample is counted, so only peaks within
        // SHAKE_WINDOW_MS of the window's first peak add up.
        if (peakCount > 0 && now - windowStart > SHAKE_WINDOW_MS) {
            resetPeakWindow()
        }

        if (delta >= PEAK_THRESHOLD) {
            if (peakCount == 0) {
                windowStart = now
                peakCount = 1
                maxDeltaInWindow = delta
            } else {
                peakCount += 1
                maxDeltaInWindow = maxOf(maxDeltaInWindow, delta)
            }

            // For example, deltas of 11, 12 and 15 within 700 ms give three peaks with a maximum
            // of 15, and they trigger if the last shake was over a second ago. Deltas of 11, 12
            // and 13 keep counting but never trigger. If the cooldown blocks a shake, the count is
            // kept, so the next peak can trigger.
            if (peakCount >= REQUIRED_PEAKS &&
                maxDeltaInWindow >= MIN_STRONG_DELTA &&
                now - lastTriggerTime > SHAKE_COOLDOWN_MS
            ) {
                lastTriggerTime = now
                // Peaks are cleared on a trigger, so the next shake needs three new peaks.
                resetPeakWindow()
                onShake()
            }
        }

        // The baseline moves forward with every kept sample, so each delta is measured between
        // consecutive kept samples at least 100 ms apart.
        lastX = x
        lastY = y
        lastZ = z
        lastUpdate = now
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun resetBaseline() {
        hasBaseline = false
        lastUpdate = 0L
        lastX = 0f
        lastY = 0f
        lastZ = 0f
        resetPeakWindow()
    }

    private fun resetPeakWindow() {
        peakCount = 0
        windowStart = 0L
        maxDeltaInWindow = 0f
    }
}
