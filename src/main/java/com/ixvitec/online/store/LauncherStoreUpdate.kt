/*
 * Serializable launcher state update in which every property defaults to null, so an instance can
 * be built or decoded with only some properties present.
 */
package com.ixvitec.online.store

import kotlinx.serialization.Serializable

@Serializable
data class LauncherStoreUpdate(
    val accountId: Int? = null,
    val clientVersion: String? = null,
    val donate: Long? = null,
    val homeLoading: HomeLoadingState? = null,
    val preloadLoading: PreloadLoadingState? = null,
    val linkedSocials: List<String>? = null,
)
