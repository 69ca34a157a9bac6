/*
 * Exercises the settings screen and its cache deep link through LauncherHost messages. It checks
 * both what the app stores locally and what the stub server holds. The switch tests read the
 * stored value first and expect its negation, so they hold whatever the default is.
 */
package com.ixvitec.online.screens

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.GoogleCredentialService
import com.ixvitec.online.robohost.LauncherHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsScreenTest : LauncherTestBase() {

    @Test
    fun switchesFlipAndAreSentBack() {
        val activity = LauncherHost.startLauncher().get()
        val autoLogin = SettingsStorage.isAutoLoginEnabled(app)
        LauncherHost.post(activity, "Settings:ToggleSwitch", """["autologin"]""")
        LauncherHost.waitUntil { messages("Global:SetStore").any { "\"autoLogin\":${!autoLogin}" in it.args.toString() } }
        assertEquals(!autoLogin, SettingsStorage.isAutoLoginEnabled(app))
        // Flips autologin back, so the stored value ends as it started.
        LauncherHost.post(activity, "Settings:ToggleSwitch", """["autologin"]""")

        val notifications = SettingsStorage.isNotificationsEnabled(app)
        LauncherHost.post(activity, "Settings:ToggleSwitch", """["notification"]""")
        LauncherHost.waitUntil { messages("Global:SetStore").any { "\"notifications\":${!notifications}" in it.args.toString() } }
        LauncherHost.post(activity, "Settings:ToggleSwitch", """["notification"]""")
        // This wait is on storage itself, because the second toggle has to restore the starting
        // value.
        LauncherHost.waitUntil { SettingsStorage.isNotificationsEnabled(app) == notifications }
    }

    @Test
    fun deletingTheAccountRemovesItAndReturnsToAuth() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        val accountId = TokenStorage.getAccountId(app)
        LauncherHost.post(activity, "Settings:ButtonClick", """["deleteaccount"]""")
        // Confirms the deletion by answering the modal with this title with option 1.
        answerModal(activity, "Видалення акаунту", 1)
        waitForRoute("launcher/auth")
        // The stub server's DELETE users/remove drops the account together with its device and
        // identity entries.
        assertNull(server.accounts[accountId])
        assertFalse(TokenStorage.hasTokens(app))
    }

    @Test
    fun linkingGoogleAddsItToLinkedSocials() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        // The Google credential helper returns this id token; it is reset in finally, so later
        // tests do not sign in with it.
        GoogleCredentialService.idToken = "google-link-token"
        try {
            LauncherHost.post(activity, "Settings:Link", """["google"]""")
            LauncherHost.waitUntil { messages("Global:SetStore").any { "\"linkedSocials\":[\"google\"]" in it.args.toString() } }
        } finally {
            GoogleCredentialService.idToken = null
        }
        // The stub server's link handler files identities under "google:<token>", pointing at the
        // account that linked them.
        assertEquals(TokenStorage.getAccountId(app), server.identities["google:google-link-token"])
    }

    @Test
    fun cacheClearDeepLinkAsksAndClearsTheGameFiles() {
        val controller = LauncherHost.startLauncher()
        val activity = controller.get()
        val root = app.getExternalFilesDir(null)!!
        val gameFile = File(root, "models/old.img").apply { parentFile!!.mkdirs(); writeText("x") }
        // The file under SAMP/player_settings has to survive the clear, while models/old.img has
        // to go.
        val playerSettings = File(root, "SAMP/player_settings/graphic_settings.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // Puts the launcher on the home route before the deep link arrives.
        LauncherHost.post(activity, "Client:RouteChange", """["launcher/main/home"]""")
        LauncherHost.deliverDeepLink(controller, "ixvitec-launcher://cache/clear")
        answerModal(activity, "Очищення файлів гри", 1)
        LauncherHost.waitUntil { !gameFile.exists() }
        assertTrue(playerSettings.exists())
    }
}
