/*
 * Turns a device shake into a log bundle that the user can send. The ShakeDetector callback claims
 * a single collection slot, stops shake detection and vibrates. A coroutine then dumps profiler
 * logs and builds the zip off the main thread, and opens the share chooser on the main thread. The
 * flags listeningEnabled (set by start and stop), isCollecting and lastTriggerTime together decide
 * when the detector is started again.
 */
package com.ixvitec.online.support

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.appcompat.app.AppCompatActivity
import com.ixvitec.game.core.Samp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Потрясіння пристрою → дамп профайлера + zip з логами → chooser для надсилання.
 */
class SupportLogShakeHandler(
    activity: AppCompatActivity,
    private val scope: CoroutineScope,
    private val showToast: (String) -> Unit,
) {
    private val appContext: Context = activity.applicationContext
    private val activityRef: AppCompatActivity = activity

    /**
     * Only the caller that wins compareAndSet in onShakeDetected collects, and the finally block
     * releases the slot, so collections never overlap.
     */
    private val isCollecting = AtomicBoolean(false)

    /**
     * Written by start and stop and read from callbacks and coroutines; while false, the detector
     * stays off even after the cooldown ends.
     */
    @Volatile
    private var listeningEnabled = false

    private val shakeDetector = ShakeDetector(appContext) { onShakeDetected() }

    fun start() {
        listeningEnabled = true
        resumeListeningIfEnabled()
    }

    fun stop() {
        listeningEnabled = false
        shakeDetector.stop()
    }

    private fun onShakeDetected() {
        val now = System.currentTimeMillis()
        // Throttles shakes after a successful send, for example a send at t=10000 and a shake at
        // t=13000 gives 3000 < 5000, so the shake is ignored.
        if (now - lastTriggerTime < TRIGGER_COOLDOWN_MS) return
        if (!isCollecting.compareAndSet(false, true)) return

        // Stopping the detector keeps repeated shake events from arriving while the zip is built;
        // scheduleResumeListening starts it again later.
        shakeDetector.stop()
        vibrate()

        scope.launch {
            try {
                withContext(Dispatchers.Main) { showToast("Збираємо логи…") }
                val zip =
                    withContext(Dispatchers.IO) {
                        // Помилка дампу профайлера не заважає збиранню zip.
                        runCatching { Samp.dumpProfilerLogs() }
                        SupportLogBundle.createZip(appContext)
                    }
                withContext(Dispatchers.Main) {
                    if (zip != null) {
                        // Only a successful collection sets the cooldown, and it is measured from
                        // when the chooser opens, not from the shake.
                        lastTriggerTime = System.currentTimeMillis()
                        SupportLogShare.openChooser(activityRef, zip)
                    } else {
                        showToast("Не вдалося зібрати логи")
                    }
                }
            } finally {
                // Must be cleared before scheduling, because resumeListeningIfEnabled refuses to
                // start the detector while isCollecting is true.
                isCollecting.set(false)
                scheduleResumeListening()
            }
        }
    }

    private fun scheduleResumeListening() {
        if (!listeningEnabled) return
        // Example: a send at t=20000 with this running at t=20050 gives waitMs=4950, so the
        // restart is delayed; after a failure with no recent send, waitMs is negative and
        // listening resumes at once.
        val elapsed = System.currentTimeMillis() - lastTriggerTime
        val waitMs = TRIGGER_COOLDOWN_MS - elapsed
        if (waitMs <= 0L) {
            resumeListeningIfEnabled()
            return
        }
        // The flags are checked again after the delay, so a stop() during the wait keeps the
        // detector off.
        scope.launch {
            delay(waitMs)
            resumeListeningIfEnabled()
        }
    }

    private fun resumeListeningIfEnabled() {
        if (!listeningEnabled || isCollecting.get()) return
        shakeDetector.start()
    }

    /**
     * Gives a single 100 ms pulse at default amplitude, using the default vibrator from
     * VibratorManager on API 31 and above and the older vibrator service below that.
     */
    private fun vibrate() {
        val vibrator: Vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm =
                    appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        vibrator.vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Zero means nothing has been sent yet, so the first shake is never throttled.
     */
    @Volatile
    private var lastTriggerTime: Long = 0L

    companion object {
        private const val TRIGGER_COOLDOWN_MS = 5_000L
    }
}
