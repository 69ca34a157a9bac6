/*
 * Names which of DefaultSettings' three default maps holds a setting.
 */
package com.ixvitec.game.ui.pause_menu

enum class SettingsCategory {
    GRAPHIC,
    CONTROL,
    INTERFACE
}
