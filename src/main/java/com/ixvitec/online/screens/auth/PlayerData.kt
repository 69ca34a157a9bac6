/*
 * Bundles the launcher store update with the character and server lists into one immutable value.
 */
package com.ixvitec.online.screens.auth

import com.ixvitec.online.store.LauncherStoreUpdate
import com.ixvitec.online.store.UiCharacter
import com.ixvitec.online.store.UiServer

data class PlayerData(
    val launcherUpdate: LauncherStoreUpdate,
    val characters: List<UiCharacter>,
    val servers: List<UiServer>
)
