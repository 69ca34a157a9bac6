/*
 * Tests the auth screen against the stub server for guest, Google, Telegram and Discord sign-in
 * and for an unknown method. Each one is posted as Auth:ClickMethod through the page bridge. Every
 * test starts a fresh launcher, then polls with waitUntil for a route, a toast, a started link or
 * a changed stored account. Links are opened with LauncherHost.browse, which does not follow
 * redirects; Discord's redirect is then delivered as a deep link. Where an account results, the
 * test checks that TokenStorage holds the server's account id for it.
 */
package com.ixvitec.online.screens

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.LauncherHost
import com.ixvitec.online.robohost.GoogleCredentialService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthScreenTest : LauncherTestBase() {

    /**
     * The token lives in a companion object shared by all tests, so it is cleared after each one.
     */
    @After
    fun noGoogleAccount() {
        GoogleCredentialService.idToken = null
    }

    @Test
    fun guestSignInSendsThePlayerDataAndTheHomeRoute() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        // args[0] is a JSON string whose toString keeps its quotes; trim removes them.
        val stores = messages("Global:SetStore").map { it.args[0].toString().trim('"') }
        assertTrue(stores.containsAll(listOf("launcher", "launcher/setCharacters", "launcher/setServers")))
        assertTrue(messages("Global:SetStore").any { it.args.toString().contains("\"maxPlayers\":1000") })
        // single() requires the server to have exactly one device account.
        assertEquals(server.deviceAccounts.values.single(), TokenStorage.getAccountId(app))
    }

    @Test
    fun googleSignsInWithTheDevicesTokenAndFailsWithoutOne() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Auth:ClickMethod", """["google"]""")
        // With no token set, the credential service reports no credential, and the app's toast is
        // matched by substring.
        LauncherHost.waitUntil { toasts().any { "Google-акаунт" in it } }

        // The same click now gets a Google ID token credential carrying this token.
        GoogleCredentialService.idToken = "google-id-token-1"
        LauncherHost.post(activity, "Auth:ClickMethod", """["google"]""")
        waitForRoute("launcher/main/home")
        // The server keys identities as "google:" followed by the ID token.
        assertEquals(server.identities["google:google-id-token-1"], TokenStorage.getAccountId(app))
        assertTrue(messages("Global:SetStore").any { it.args.toString().contains("\"linkedSocials\":[\"google\"]") })
    }

    @Test
    fun telegramConflictAsksAndSignsInWithANewAccount() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        val guestAccount = TokenStorage.getAccountId(app)

        LauncherHost.post(activity, "Auth:ClickMethod", """["telegram"]""")
        LauncherHost.waitUntil { LauncherHost.startedActivities.any { "telegram/start" in it.dataString.orEmpty() } }
        // Opens the Telegram start link the app launched, as a browser would; its result is not
        // used.
        LauncherHost.browse(LauncherHost.startedActivities.last { "telegram/start" in it.dataString.orEmpty() }.dataString!!)
        // Both dialogs are found by title, and option index 1 is chosen in each.
        answerModal(activity, "Авторизація Telegram", 1)
        answerModal(activity, "Інший акаунт на пристрої", 1)
        // Signing in to another account replaces the guest's id in TokenStorage.
        LauncherHost.waitUntil { TokenStorage.getAccountId(app) != guestAccount }
        // Exactly one Telegram identity may exist, and it must be the stored account.
        assertEquals(server.identities.filterKeys { it.startsWith("telegram:") }.values.single(), TokenStorage.getAccountId(app))
    }

    @Test
    fun discordSignsInWhenTheRedirectArrives() {
        val controller = LauncherHost.startLauncher()
        LauncherHost.post(controller.get(), "Auth:ClickMethod", """["discord"]""")
        LauncherHost.waitUntil { LauncherHost.startedActivities.any { "discord/authorize" in it.dataString.orEmpty() } }
        // The !! fails if the server answers without an ixvitec-launcher: redirect.
        val redirect = LauncherHost.browse(LauncherHost.startedActivities.last { "discord/authorize" in it.dataString.orEmpty() }.dataString!!)!!
        LauncherHost.deliverDeepLink(controller, redirect)
        waitForRoute("launcher/main/home")
        assertEquals(server.deviceAccounts.values.single(), TokenStorage.getAccountId(app))
    }

    @Test
    fun unknownMethodShowsAnError() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Auth:ClickMethod", """["myspace"]""")
        // An unrecognised method only shows a toast; the test ends once that text appears.
        LauncherHost.waitUntil { toasts().any { "невідомий спосіб" in it } }
    }
}
