package com.ixvitec.online.core.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Подпись device_id через HMAC-SHA256.
 *
 * Формат подписанного device_id: "<baseId>.<sig16>"
 *   sig16  = первые 16 hex-символов HMAC-SHA256 над baseId
 */
object LauncherSignature {

    /** Возвращает baseId без подписи, если baseId или secret пусты; иначе подписанный device_id */
    fun signDeviceId(baseId: String, secret: String): String {
        if (baseId.isEmpty()) return baseId
        // The result then has no dot suffix.
        if (secret.isEmpty()) return baseId  // подпись выключена — fallback
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sig = mac.doFinal(baseId.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, so the 16 characters cover the first 8 of the MAC's 32
        // bytes.
        val sig16 = sig.joinToString("") { "%02x".format(it) }.take(16)
        return "$baseId.$sig16"
    }
}
