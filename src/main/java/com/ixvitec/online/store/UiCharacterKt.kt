@file:JvmName("UiCharacterKt")

package com.ixvitec.online.store

import com.ixvitec.online.network.models.CharactersResponse
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Flattens all servers into one list, newest login first. The sort is stable, so ties keep server
 * order. isEmpty is always false here.
 */
fun CharactersResponse.toUiCharacters(): List<UiCharacter> =
    servers.flatMap { server ->
        server.characters.map { ch -> ch to server.server_id }
    }
        // 1) sort by date (newest first)
        .sortedByDescending { (ch, _) -> parseLastEnterMillis(ch.last_enter) }
        // 2) map to UiCharacter
        .map { (ch, serverId) ->
            UiCharacter(
                id = ch.id,
                nickname = ch.name,
                skin = ch.active_skin?.toIntOrNull(),
                house = ch.house_ids,
                serverId = serverId,
                balance = ch.money,
                vip = ch.vip?.toString(),
                level = ch.level,
                playedTimeS = ch.game_time,
                isEmpty = false
            )
        }

/**
 * Numbers below 100_000_000_000 are taken as seconds: 1_700_000_000 becomes 1_700_000_000_000 ms.
 */
private fun parseLastEnterMillis(raw: String?): Long {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return Long.MIN_VALUE  // so nulls/unknown go to the end
    // numeric epoch (s or ms)
    s.toLongOrNull()?.let { v ->
        return if (v < 100_000_000_000L) v * 1000 else v
    }
    // ISO-8601 (with or without offset). If it has a space, swap to 'T'
    val iso = s.replace(' ', 'T')
    runCatching { return OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
    // A timestamp without an offset is read as UTC.
    runCatching { return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() }
    runCatching { return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }
    // Unparseable values sort last, alongside missing ones.
    return Long.MIN_VALUE
}
