/*
 * Holds one character's level, money, VIP, ban and registration fields; every property has a
 * default, so a partial payload still yields an object.
 */
package com.ixvitec.online.network.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * No SerialName annotations, so keys must match property names exactly, including snake_case ones
 * like vip_time.
 */
@Serializable

@Keep
data class CharacterInfo(
    val id: Int = 0,
    val name: String = "",
    val level: Int = 0,
    val money: Int = 0,
    val vip: Int? = null,
    val vip_time: Int? = null,
    val game_time: Int = 0,
    val last_enter: String? = null,
    val date_reg: String? = null,
    val house_ids: String? = null,
    val active_skin: String? = null,
    val ban_reason: String? = null,
    val ban_date_end: String? = null,
    val admin_name: String? = null
)
