package com.ixvitec.online.core.security

import android.util.Base64
import org.json.JSONObject

/**
 * Утилиты для работы с JWT access token.
 * Не требуют внешних зависимостей — decode только payload (без верификации подписи).
 */
object JwtUtils {

    /** Возвращает время истечения токена (epoch сек) или null если не удалось прочитать */
    fun getExpirationEpochSec(jwt: String): Long? {
        if (jwt.isEmpty()) return null
        val parts = jwt.split('.')
        // A JWT is header.payload.signature, and only the payload segment is read.
        if (parts.size < 2) return null
        return runCatching {
            // JWT segments are base64url without padding. Any decode or JSON error turns into null
            // through runCatching.
            val payloadJson = Base64.decode(
                parts[1],
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            ).toString(Charsets.UTF_8)
            val exp = JSONObject(payloadJson).optLong("exp", 0L)
            // A missing or zero exp counts as unreadable.
            if (exp > 0L) exp else null
        }.getOrNull()
    }

    /**
     * @param thresholdSec За сколько секунд до exp считать токен "скоро истечёт" (default 5 мин)
     * @return true если токен нужно обновить
     */
    fun isExpiringSoon(jwt: String, thresholdSec: Long = 300L): Boolean {
        // An unreadable expiry returns false, so the token is never reported as expiring.
        val exp = getExpirationEpochSec(jwt) ?: return false
        val nowSec = System.currentTimeMillis() / 1000
        // The check is inclusive. With 300, a token exactly 300 seconds from exp, or already past
        // it, returns true.
        return exp - nowSec <= thresholdSec
    }
}
