package com.ixvitec.game.core

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays haptic feedback from integer requests, chosen among presets, one-shots, patterns and
 * cancel, and resolves the device vibrator once, lazily. Every public method returns quietly when
 * there is no usable vibrator, so callers never need to check first. Presets prefer the platform's
 * predefined effects on API 29+ and fall back to hand-built waveforms when no predefined effect
 * exists or playing it fails. All playback goes through play, which picks the attribute type
 * matching the API level and swallows exceptions.
 */
class VibrationController(context: Context) {

    companion object {
        /**
         * The capability bits are OR-ed together by caps, so a vibrator with amplitude control
         * yields 1 or 2 = 3.
         */
        private const val CAP_HAS_VIBRATOR = 1
        private const val CAP_AMPLITUDE = 2

        /**
         * Preset ids 0 to 3 have predefined platform effects, while SUCCESS, WARNING and ERROR
         * always use fallbackWaveform.
         */
        private const val PRESET_TICK = 0
        private const val PRESET_CLICK = 1
        private const val PRESET_DOUBLE_CLICK = 2
        private const val PRESET_HEAVY_CLICK = 3
        private const val PRESET_SUCCESS = 4
        private const val PRESET_WARNING = 5
        private const val PRESET_ERROR = 6

        /**
         * This is the top of the amplitude range accepted by createOneShot.
         */
        private const val MAX_AMPLITUDE = 255
    }

    /**
     * Holding the application context means the controller does not keep the passed Context alive.
     */
    private val appContext = context.applicationContext

    /**
     * API 31+ goes through VibratorManager and older levels use VIBRATOR_SERVICE. The result is
     * null both when the service is absent and when hasVibrator is false.
     */
    private val vibrator: Vibrator? by lazy {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        raw?.takeIf { it.hasVibrator() }
    }

    private val audioAttributes: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * This is null below API 33, and play then falls back to audioAttributes.
     */
    private val vibrationAttributes: VibrationAttributes? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_TOUCH)
                .build()
        } else {
            null
        }

    fun caps(): Int {
        val vib = vibrator ?: return 0
        var flags = CAP_HAS_VIBRATOR
        if (vib.hasAmplitudeControl()) {
            flags = flags or CAP_AMPLITUDE
        }
        return flags
    }

    fun playPreset(preset: Int) {
        vibrator ?: return

        // If createPredefined plays successfully the method returns here. Otherwise it falls
        // through, so a failed predefined effect still produces the waveform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val predefined = predefinedEffect(preset)
            if (predefined != null) {
                val effect = VibrationEffect.createPredefined(predefined)
                if (play(effect)) return
            }
        }

        // For example, preset 5 has no predefined effect and plays 36, 70 and 36 ms at amplitudes
        // 190, 0 and 255 once, since repeat is -1.
        val fallback = fallbackWaveform(preset)
        val effect = VibrationEffect.createWaveform(fallback.first, fallback.second, -1)
        play(effect)
    }

    fun playOneShot(durationMs: Int, amplitude: Int) {
        vibrator ?: return
        if (durationMs <= 0) return

        // Amplitude 0 or less becomes DEFAULT_AMPLITUDE, 300 becomes 255, and 128 stays 128.
        val clampedAmplitude = when {
            amplitude <= 0 -> VibrationEffect.DEFAULT_AMPLITUDE
            amplitude > MAX_AMPLITUDE -> MAX_AMPLITUDE
            else -> amplitude
        }
        val effect = VibrationEffect.createOneShot(durationMs.toLong(), clampedAmplitude)
        play(effect)
    }

    fun playPattern(timings: LongArray, amplitudes: IntArray, repeat: Int) {
        vibrator ?: return
        if (timings.isEmpty()) return

        // Errors from building the waveform, such as amplitudes whose length differs from timings,
        // drop the whole call. An empty amplitudes array selects the overload without amplitudes.
        val effect = runCatching {
            if (amplitudes.isEmpty()) {
                VibrationEffect.createWaveform(timings, repeat)
            } else {
                VibrationEffect.createWaveform(timings, amplitudes, repeat)
            }
        }.getOrNull() ?: return

        play(effect)
    }

    fun cancel() {
        val vib = vibrator ?: return
        // Exceptions from cancelling are discarded.
        runCatching { vib.cancel() }
    }

    /**
     * Returns false only when there is no vibrator or vibrate threw, and playPreset relies on this
     * to decide whether to fall back.
     */
    private fun play(effect: VibrationEffect): Boolean {
        val vib = vibrator ?: return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && vibrationAttributes != null) {
                vib.vibrate(effect, vibrationAttributes)
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(effect, audioAttributes)
            }
        }.isSuccess
    }

    private fun predefinedEffect(preset: Int): Int? =
        when (preset) {
            PRESET_TICK -> VibrationEffect.EFFECT_TICK
            PRESET_CLICK -> VibrationEffect.EFFECT_CLICK
            PRESET_DOUBLE_CLICK -> VibrationEffect.EFFECT_DOUBLE_CLICK
            PRESET_HEAVY_CLICK -> VibrationEffect.EFFECT_HEAVY_CLICK
            else -> null
        }

    /**
     * Timings are in milliseconds, and amplitude 0 marks a silent gap. An unknown preset gets the
     * same pattern as CLICK.
     */
    private fun fallbackWaveform(preset: Int): Pair<LongArray, IntArray> =
        when (preset) {
            PRESET_TICK -> longArrayOf(10) to intArrayOf(70)
            PRESET_CLICK -> longArrayOf(20) to intArrayOf(140)
            PRESET_DOUBLE_CLICK -> longArrayOf(18, 70, 18) to intArrayOf(150, 0, 150)
            PRESET_HEAVY_CLICK -> longArrayOf(32) to intArrayOf(255)
            PRESET_SUCCESS -> longArrayOf(18, 60, 42) to intArrayOf(120, 0, 200)
            PRESET_WARNING -> longArrayOf(36, 70, 36) to intArrayOf(190, 0, 255)
            PRESET_ERROR -> longArrayOf(45, 55, 45, 55, 45) to intArrayOf(255, 0, 255, 0, 255)
            else -> longArrayOf(20) to intArrayOf(140)
        }
}
