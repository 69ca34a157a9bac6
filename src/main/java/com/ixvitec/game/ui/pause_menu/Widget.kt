/*
 * Gives each control widget the Int id stored in ButtonInfo.widgetId. The ids are unique but skip
 * from 8 to 19 and from 21 to 30, so a value is not the constant's ordinal.
 */
package com.ixvitec.game.ui.pause_menu

enum class Widget(val value: Int) {
    WIDGET_ENTER_CAR(0),
    WIDGET_ATTACK(1),
    WIDGET_ACCELERATE(2),
    WIDGET_BRAKE(3),
    WIDGET_HANDBRAKE(4),
    WIDGET_VEHICLE_STEER_LEFT(5),
    WIDGET_VEHICLE_STEER_RIGHT(6),
    WIDGET_HORN(7),
    WIDGET_PHONE(8),
    WIDGET_ENTER_TARGETING(19),
    WIDGET_EXIT_TARGETING(20),
    WIDGET_VC_SHOOT(21),
    WIDGET_NITRO(30),
    WIDGET_BUTTON_SPRINT(31)
}
