/*
 * Gives each configurable setting a unique Int from 0 to 14, and each value equals the constant's
 * ordinal. DefaultSettings keys its maps by the enum itself.
 */
package com.ixvitec.game.ui.pause_menu

enum class SettingParamId(val value: Int) {
    BRIGHTNESS(0),
    SPECIAL_EFFECTS_QUALITY(1),
    CAR_REFLECTION(2),
    SHADOW_QUALITY(3),
    RESOLUTION(4),
    FPS_LIMIT(5),
    SHOW_FPS(6),
    DRAWING_RANGE(7),
    VOLUME(8),
    TOUCH_STEERING_WHEEL(9),
    WATER_QUALITY(10),
    CAMERA_SENSITIVITY(11),
    AIM_SENSITIVITY(12),
    CHAT_FONT_SIZE(13),
    CHAT_FONT_WEIGHT(14);
}
