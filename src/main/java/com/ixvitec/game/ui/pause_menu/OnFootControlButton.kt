/*
 * Groups the seven ButtonInfo entries that make up the on-foot control layout.
 */
package com.ixvitec.game.ui.pause_menu

data class OnFootControlButton(
    val sprint: ButtonInfo,
    val fist: ButtonInfo,
    val enterCar: ButtonInfo,
    val voice: ButtonInfo,
    val enterAim: ButtonInfo,
    val exitAim: ButtonInfo,
    val fireGun: ButtonInfo
)
