/*
 * A mutable pair of a raw Int setting id and its current value.
 */
package com.ixvitec.game.ui.pause_menu

data class GameSetting(
    val paramId: Int,
    var value: Int
)
