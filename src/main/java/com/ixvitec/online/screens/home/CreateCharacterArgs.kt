/*
 * Holds serializable character-creation input and converts it into an underscore-joined name and a
 * numeric sex code.
 */
package com.ixvitec.online.screens.home

import kotlinx.serialization.Serializable

@Serializable
data class CreateCharacterArgs(
    val serverId: Int,
    val name: String,
    val surname: String = "",
    val gender: String,
    val skin: Int
) {
    fun toApiName(): String {
        // With the empty default surname this gives "Ann_", keeping the trailing underscore.
        return "${name}_${surname}"
    }

    /**
     * Matching is exact, so "Male" or any other string gives null.
     */
    fun toSex(): Int? {
        return when (gender) {
            "female" -> 1
            "male" -> 2
            else -> null
        }
    }
}
