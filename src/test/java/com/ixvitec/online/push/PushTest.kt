/*
 * Tests the launcher's push handling by calling its messaging service directly. A new FCM token
 * must reach the server under the installation id kept in the "ixvitec_push" preferences. Once the
 * notification switch is turned off, the token must be removed, and a later token must not be
 * registered. An incoming message must post exactly one notification whose tap opens
 * HybridActivity.
 */
package com.ixvitec.online.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixvitec.online.HybridActivity
import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.robohost.LauncherHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** FCM tokens with the stand-in API, and incoming messages. */
class PushTest : LauncherTestBase() {

    /**
     * Null until the app has stored an id, so the first wait's let yields null and keeps polling.
     */
    private fun installationId() =
        app.getSharedPreferences("ixvitec_push", Context.MODE_PRIVATE).getString("installation_id", null)

    @Test
    fun newTokenIsRegisteredAndUnregisteredWhenNotificationsGoOff() {
        SettingsStorage.setNotificationsEnabled(app, true)
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        LauncherHost.messaging().onNewToken("fcm-token-1")
        LauncherHost.waitUntil { installationId()?.let { server.fcmTokens[it] } == "fcm-token-1" }

        LauncherHost.post(activity, "Settings:ToggleSwitch", """["notification"]""")
        LauncherHost.waitUntil { server.fcmTokens[installationId()] == null }
        LauncherHost.messaging().onNewToken("fcm-token-2")
        // Nothing positive marks "not registered", so the test lets 500 ms of real time pass for
        // any late registration to reach the server before checking.
        val settled = System.currentTimeMillis() + 500
        LauncherHost.waitUntil { System.currentTimeMillis() > settled }
        assertFalse(server.fcmTokens.containsValue("fcm-token-2"))
    }

    @Test
    fun incomingMessagePostsANotificationThatOpensTheLauncher() {
        SettingsStorage.setNotificationsEnabled(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LauncherHost.messaging().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "Новий сезон")
            putString("body", "Заходьте!")
        }))
        // single() fails if no notification or more than one was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("ixvitec_notifications", notification.channelId)
        // The content intent's saved target must name HybridActivity.
        assertEquals(HybridActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
