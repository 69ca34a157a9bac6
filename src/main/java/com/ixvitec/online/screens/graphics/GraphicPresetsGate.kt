/*
 * Publishes the device's recommended graphics tier and the user's stored preset choice into the
 * "launcher" UI store. syncRecommendation recomputes the recommendation on every call rather than
 * caching it.
 */
package com.ixvitec.online.screens.graphics

import android.content.Context
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.storage.SettingsStorage
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object GraphicPresetsGate {

    const val ROUTE = "launcher/main/graphic-presets"

    /**
     * Recompute the recommendation and push it, with the selected preset, to the launcher store.
     */
    fun syncRecommendation(context: Context) {
        val recommended = DeviceGraphicsRecommender.recommend(context)
        val selected = SettingsStorage.getSelectedGraphicPreset(context)
        UiManager.setStore(
            "launcher",
            buildJsonObject {
                put("recommendedGraphic", recommended)
                // A missing stored choice is sent as an explicit JSON null, so the selectedGraphic
                // key is always present in the pushed object.
                put("selectedGraphic", if (selected != null) JsonPrimitive(selected) else JsonNull)
            }
        )
    }
}
