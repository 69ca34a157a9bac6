/*
 * Holds the factory defaults for pause-menu settings and for the two control-button layouts.
 * Setting defaults are split across three read-only maps keyed by SettingParamId. getDefaultValue
 * and getCategory search these maps in the same order (graphic, then control, then interfaces).
 * Because every stored value is a non-null Int, a setting's value and its category always come
 * from the same map. The two layout functions build a fresh OnFootControlButton or
 * OnVehicleControlButton on each call, and each ButtonInfo in them is tagged with the Int value of
 * a Widget constant.
 */
package com.ixvitec.game.ui.pause_menu

object DefaultSettings {
    /**
     * Together the three maps hold all fifteen SettingParamId constants, each in exactly one map,
     * so the lookups below return null for none of them today; a new constant left out of every
     * map makes both lookups return null. VOLUME sits in this map, so getCategory reports it as
     * GRAPHIC.
     */
    val graphic = mapOf<SettingParamId, Int>(
        SettingParamId.BRIGHTNESS to 60,
        SettingParamId.SPECIAL_EFFECTS_QUALITY to 2,
        SettingParamId.CAR_REFLECTION to 0,
        SettingParamId.SHADOW_QUALITY to 0,
        SettingParamId.RESOLUTION to 100,
        SettingParamId.FPS_LIMIT to 60,
        SettingParamId.SHOW_FPS to 0,
        SettingParamId.DRAWING_RANGE to 50,
        SettingParamId.VOLUME to 80,
        SettingParamId.WATER_QUALITY to 1
    )

    val control = mapOf<SettingParamId, Int>(
        SettingParamId.TOUCH_STEERING_WHEEL to 0,
        SettingParamId.CAMERA_SENSITIVITY to 67,
        SettingParamId.AIM_SENSITIVITY to 50
    )

    val interfaces = mapOf<SettingParamId, Int>(
        SettingParamId.CHAT_FONT_SIZE to 0,
        SettingParamId.CHAT_FONT_WEIGHT to 800
    )

    /**
     * The elvis chain stops at the first map that has the key. For example, CHAT_FONT_WEIGHT
     * misses graphic and control and yields 800 from interfaces.
     */
    fun getDefaultValue(paramId: SettingParamId): Int? {
        return graphic[paramId] ?: control[paramId] ?: interfaces[paramId]
    }

    /**
     * Uses the same map order as getDefaultValue, so if a key were ever placed in two maps, both
     * functions would still resolve it to the first one.
     */
    fun getCategory(paramId: SettingParamId): SettingsCategory? {
        return when {
            graphic.containsKey(paramId) -> SettingsCategory.GRAPHIC
            control.containsKey(paramId) -> SettingsCategory.CONTROL
            interfaces.containsKey(paramId) -> SettingsCategory.INTERFACE
            else -> null
        }
    }

    /**
     * The expression body builds a new object tree on every call instead of sharing one instance.
     * widgetId holds the Widget's Int value, not the enum itself. Sprint is the only 28x28 button
     * here; the rest are 24x24.
     */
    fun getDefaultOnFootButtons() =
        OnFootControlButton(
            sprint = ButtonInfo(
                widgetId = Widget.WIDGET_BUTTON_SPRINT.value,
                posX = 585.9756f,
                posY = 367.08588f,
                width = 28f,
                height = 28f
            ),
            fist = ButtonInfo(
                widgetId = Widget.WIDGET_ATTACK.value,
                posX = 584.91864f,
                posY = 274.75668f,
                width = 24f,
                height = 24f
            ),
            enterCar = ButtonInfo(
                widgetId = Widget.WIDGET_ENTER_CAR.value,
                posX = 590.4065f,
                posY = 197.24269f,
                width = 24f,
                height = 24f
            ),
            voice = ButtonInfo(
                widgetId = Widget.WIDGET_PHONE.value,
                posX = 66.731705f,
                posY = 250.73233f,
                width = 24f,
                height = 24f
            ),
            enterAim = ButtonInfo(
                widgetId = Widget.WIDGET_ENTER_TARGETING.value,
                posX = 461.9574f,
                posY = 202.43123f,
                width = 24f,
                height = 24f
            ),
            exitAim = ButtonInfo(
                widgetId = Widget.WIDGET_EXIT_TARGETING.value,
                posX = 512.0581f,
                posY = 220.56198f,
                width = 24f,
                height = 24f
            ),
            fireGun = ButtonInfo(
                widgetId = Widget.WIDGET_VC_SHOOT.value,
                posX = 490.35095f,
                posY = 296.6913f,
                width = 24f,
                height = 24f
            )
        )

    /**
     * The enterCar entry matches the on-foot one exactly, with the same widget, position and 24x24
     * size. Horn and nitro are the only 16x16 buttons.
     */
    fun getDefaultOnVehicleButtons() =
        OnVehicleControlButton(
            brake = ButtonInfo(
                widgetId = Widget.WIDGET_BRAKE.value,
                posX = 526.4f,
                posY = 380.80002f,
                width = 24f,
                height = 24f
            ),
            acceleration = ButtonInfo(
                widgetId = Widget.WIDGET_ACCELERATE.value,
                posX = 586.93335f,
                posY = 378.31113f,
                width = 24f,
                height = 24f
            ),
            enterCar = ButtonInfo(
                widgetId = Widget.WIDGET_ENTER_CAR.value,
                posX = 590.4065f,
                posY = 197.24269f,
                width = 24f,
                height = 24f
            ),
            horn = ButtonInfo(
                widgetId = Widget.WIDGET_HORN.value,
                posX = 499.73984f,
                posY = 251.48232f,
                width = 16f,
                height = 16f
            ),
            handBrake = ButtonInfo(
                widgetId = Widget.WIDGET_HANDBRAKE.value,
                posX = 589.8211f,
                posY = 277.98108f,
                width = 24f,
                height = 24f
            ),
            leftArrow = ButtonInfo(
                widgetId = Widget.WIDGET_VEHICLE_STEER_LEFT.value,
                posX = 43.512196f,
                posY = 330.5277f,
                width = 24f,
                height = 24f
            ),
            rightArrow = ButtonInfo(
                widgetId = Widget.WIDGET_VEHICLE_STEER_RIGHT.value,
                posX = 120.71545f,
                posY = 330.28787f,
                width = 24f,
                height = 24f
            ),
            nitro = ButtonInfo(
                widgetId = Widget.WIDGET_NITRO.value,
                posX = 543.729f,
                posY = 212.77638f,
                width = 16f,
                height = 16f
            )
        )
}
