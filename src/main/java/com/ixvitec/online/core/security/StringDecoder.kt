package com.ixvitec.online.core.security

import android.util.Base64

/**
 * Дешифратор строк в формате Base64, записанном в обратном порядке.
 *
 * Это не настоящее шифрование (нет секрета), а лишь обфускация.
 */
object StringDecoder {
    /**
     * Разворачивает строку и декодирует её из Base64.
     * Возвращает "" если вход пуст или декод сломался.
     */
    fun decode(obfuscated: String): String {
        return try {
            // The input is Base64 written backwards, so it is reversed before decoding.
            val reversed = obfuscated.reversed()
            // Malformed input is caught below and yields "".
            val bytes = Base64.decode(reversed, Base64.DEFAULT)
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
