/*
 * Shows incoming push messages as notifications on the personal channel and passes refreshed
 * tokens to FcmTokenManager. A message is dropped when notifications are off in settings, when the
 * notification permission is missing on Android 13 and later, or when it has no title. Tapping the
 * notification opens HybridActivity.
 */
package com.ixvitec.online.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvitec.online.HybridActivity
import com.ixvitec.online.R
import com.ixvitec.online.core.storage.SettingsStorage

class IxvitecFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmTokenManager.onNewToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The settings check runs first, so turning notifications off drops every message before
        // any other work is done.
        if (!SettingsStorage.isNotificationsEnabled(this)) return
        // On Android 13 and later, without the notification permission the message is dropped
        // silently.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // The title comes from the notification payload first and then from the data field
        // "title", and a message with neither is dropped; the body instead falls back to an empty
        // string.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        PushNotificationChannels.ensureCreated(this)

        val intent = Intent(this, HybridActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing HybridActivity to the front
            // and hands it the intent, instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with the same intent makes every notification share one PendingIntent,
        // which FLAG_UPDATE_CURRENT updates in place.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, PushNotificationChannels.PERSONAL_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The id is the hash of the message id, so a message with the same id replaces its earlier
        // notification; without an id, the current time truncated to Int is used.
        NotificationManagerCompat.from(this).notify(
            message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(),
            notification,
        )
    }
}
