/*
 * Keeps the user's launcher settings in one private plain SharedPreferences file, with a getter
 * and setter pair per setting. Every call looks up that same named file from the passed Context,
 * so callers need no setup and no call order. Setters use apply(), which writes to disk
 * asynchronously, but a read right after it already sees the new value in memory.
 */
package com.ixvitec.online.core.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище пользовательских настроек (notifications, autologin, graphics).
 * Используется через SharedPreferences — токены здесь не хранятся (для них EncryptedSharedPreferences).
 */
object SettingsStorage {

    private const val PREFS_NAME = "ixvitec_settings"
    private const val KEY_NOTIFICATIONS = "notifications"
    private const val KEY_AUTOLOGIN = "autologin"
    private const val KEY_GRAPHIC_PRESET_SHOWN = "graphic_preset_shown"
    private const val KEY_SELECTED_GRAPHIC_PRESET = "selected_graphic_preset"
    /** Локально сохранённое время сборки установленного CEF. */
    private const val KEY_CEF_BUILD_TIME = "cef_build_time"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Notifications and auto-login both default to true when never stored, so a fresh install
     * starts with them switched on.
     */
    fun isNotificationsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
    }

    fun isAutoLoginEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOLOGIN, true)

    fun setAutoLoginEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOLOGIN, enabled).apply()
    }

    /** Сохранённое время сборки установленного CEF. 0 = не сохранено */
    fun getLocalCefBuildTime(context: Context): Long =
        prefs(context).getLong(KEY_CEF_BUILD_TIME, 0L)

    fun setLocalCefBuildTime(context: Context, buildTime: Long) {
        prefs(context).edit().putLong(KEY_CEF_BUILD_TIME, buildTime).apply()
    }

    /**
     * Defaults to false, so the graphics preset counts as not yet shown until
     * setGraphicPresetShown(context, true) is stored.
     */
    fun isGraphicPresetShown(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GRAPHIC_PRESET_SHOWN, false)

    fun setGraphicPresetShown(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean(KEY_GRAPHIC_PRESET_SHOWN, shown).apply()
    }

    /**
     * Returns null when no preset has been chosen, and setSelectedGraphicPreset takes only
     * non-null values, so null always means never set.
     */
    fun getSelectedGraphicPreset(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_GRAPHIC_PRESET, null)

    fun setSelectedGraphicPreset(context: Context, value: String) {
        prefs(context).edit().putString(KEY_SELECTED_GRAPHIC_PRESET, value).apply()
    }
}
