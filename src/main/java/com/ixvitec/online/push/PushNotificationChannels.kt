/*
 * Registers a default-importance notification channel under PERSONAL_CHANNEL_ID. Creating a
 * channel whose id already exists does not make a duplicate, so ensureCreated can be called
 * repeatedly. A null NotificationManager is skipped.
 */
package com.ixvitec.online.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PushNotificationChannels {

    const val PERSONAL_CHANNEL_ID = "ixvitec_notifications"

    fun ensureCreated(context: Context) {
        val channel = NotificationChannel(
            PERSONAL_CHANNEL_ID,
            "Персональні сповіщення",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Новини та персональні повідомлення для вашого акаунту"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
