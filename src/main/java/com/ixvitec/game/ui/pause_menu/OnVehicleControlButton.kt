/*
 * Groups the eight ButtonInfo entries that make up the in-vehicle control layout, whose defaults
 * come from DefaultSettings.getDefaultOnVehicleButtons.
 */
package com.ixvitec.game.ui.pause_menu

data class OnVehicleControlButton(
    val brake: ButtonInfo,
    val acceleration: ButtonInfo,
    val enterCar: ButtonInfo,
    val horn: ButtonInfo,
    val handBrake: ButtonInfo,
    val leftArrow: ButtonInfo,
    val rightArrow: ButtonInfo,
    val nitro: ButtonInfo
)
