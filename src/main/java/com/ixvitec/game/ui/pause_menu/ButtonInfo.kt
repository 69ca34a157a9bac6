package com.ixvitec.game.ui.pause_menu

/**
 * Position and size of one on-screen control; SettingsUtil moves and resizes it in place, and Gson
 * stores it in the button files.
 */
data class ButtonInfo(
    val widgetId: Int,
    var posX: Float,
    var posY: Float,
    var width: Float,
    var height: Float
)
