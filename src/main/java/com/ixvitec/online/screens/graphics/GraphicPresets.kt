/*
 * Holds three fixed preset tables that map setting ids, taken from SettingParamId values, to
 * integer values, and resolves a preset key to its table. The keys match the tier strings that
 * DeviceGraphicsRecommender returns, so a recommendation can be passed straight to forKey. KEYS
 * holds the same three strings. Unknown or null keys give null rather than a default table.
 */
package com.ixvitec.online.screens.graphics

import com.ixvitec.game.ui.pause_menu.SettingParamId

/**
 * Setting id -> value maps for each graphics preset.
 */
object GraphicPresets {

    /**
     * Brightness, shadow quality, FPS display and volume are the same in all three presets. Every
     * other setting rises from LOW to MEDIUM to HIGH.
     */
    private val LOW: Map<Int, Int> = mapOf(
        SettingParamId.BRIGHTNESS.value to 50,
        SettingParamId.SPECIAL_EFFECTS_QUALITY.value to 1,
        SettingParamId.CAR_REFLECTION.value to 0,
        SettingParamId.SHADOW_QUALITY.value to 0,
        SettingParamId.RESOLUTION.value to 30,
        SettingParamId.FPS_LIMIT.value to 60,
        SettingParamId.SHOW_FPS.value to 0,
        SettingParamId.DRAWING_RANGE.value to 20,
        SettingParamId.VOLUME.value to 80,
        SettingParamId.WATER_QUALITY.value to 1,
    )

    private val MEDIUM: Map<Int, Int> = mapOf(
        SettingParamId.BRIGHTNESS.value to 50,
        SettingParamId.SPECIAL_EFFECTS_QUALITY.value to 2,
        SettingParamId.CAR_REFLECTION.value to 2,
        SettingParamId.SHADOW_QUALITY.value to 0,
        SettingParamId.RESOLUTION.value to 80,
        SettingParamId.FPS_LIMIT.value to 90,
        SettingParamId.SHOW_FPS.value to 0,
        SettingParamId.DRAWING_RANGE.value to 33,
        SettingParamId.VOLUME.value to 80,
        SettingParamId.WATER_QUALITY.value to 3,
    )

    private val HIGH: Map<Int, Int> = mapOf(
        SettingParamId.BRIGHTNESS.value to 50,
        SettingParamId.SPECIAL_EFFECTS_QUALITY.value to 3,
        SettingParamId.CAR_REFLECTION.value to 3,
        SettingParamId.SHADOW_QUALITY.value to 0,
        SettingParamId.RESOLUTION.value to 160,
        SettingParamId.FPS_LIMIT.value to 120,
        SettingParamId.SHOW_FPS.value to 0,
        SettingParamId.DRAWING_RANGE.value to 55,
        SettingParamId.VOLUME.value to 80,
        SettingParamId.WATER_QUALITY.value to 4,
    )

    val KEYS: Set<String> = setOf("low", "medium", "high")

    /**
     * Matching is exact and case-sensitive, so "Low" or " low" returns null.
     */
    fun forKey(key: String?): Map<Int, Int>? = when (key) {
        "low" -> LOW
        "medium" -> MEDIUM
        "high" -> HIGH
        else -> null
    }
}
