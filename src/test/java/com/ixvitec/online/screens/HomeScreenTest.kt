/*
 * Drives the home screen through LauncherHost by posting bridge messages, each with a JSON array
 * of arguments, to the launcher activity. It then waits for what the app sends back, such as
 * toasts, Global:SetStore messages, route changes and started activities. Some tests also check
 * the account the stub server holds. The play test signs in and creates a character first, then
 * waits out the sign-in verification before removing a game file, so that the play flow has a file
 * to download again.
 */
package com.ixvitec.online.screens

import com.ixvitec.online.HybridActivity
import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.download.DownloadServiceState
import com.ixvitec.online.download.DownloadStateManager
import com.ixvitec.online.robohost.LauncherHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : LauncherTestBase() {

    /**
     * Looks up the stub server's account for the id TokenStorage saved at sign-in; the !! turns a
     * missing account into an immediate test failure.
     */
    private fun account() = server.accounts[TokenStorage.getAccountId(app)]!!

    /**
     * The first test expects gender "female" to reach the server as sex 1 and the two name parts
     * to come back as the nickname Name_Surname.
     */
    private fun create(activity: HybridActivity, name: String, surname: String) =
        LauncherHost.post(activity, "CharacterCreator:Create",
            """[{"serverId":1,"name":"$name","surname":"$surname","gender":"female","skin":12}]""")

    /** Creates a character and waits until the creation has returned home. */
    private fun createAndReturnHome(activity: HybridActivity, name: String, surname: String) {
        create(activity, name, surname)
        LauncherHost.waitUntil { toasts().any { "Персонаж $name $surname успішно створено!" in it } }
        // The route count is read only after the success toast, so the wait below ends on a route
        // change recorded after creation, the return home.
        val routesBefore = routes().size
        LauncherHost.waitUntil { routes().size > routesBefore }
    }

    @Test
    fun createdCharacterAppearsAndBadNamesShowAnError() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        create(activity, "Olena", "Koval")
        // Olena_Koval fits the stub server's [A-Z][a-z]+_[A-Z][a-z]+ name check, so this creation
        // succeeds and exactly one character exists.
        LauncherHost.waitUntil { messages("Global:SetStore").any { "\"nickname\":\"Olena_Koval\"" in it.args.toString() } }
        assertEquals(1, account().characters.single().sex)

        // An empty first name cannot give a nickname that fits that pattern; the test only asks
        // for some toast of type error.
        create(activity, "", "Koval")
        LauncherHost.waitUntil { toasts().any { "\"type\":\"error\"" in it } }
        // Only serverId is given, with no name or surname, so the launcher has to answer with its
        // invalid-parameters toast.
        LauncherHost.post(activity, "Home:CreateCharacter", """[{"serverId":1}]""")
        LauncherHost.waitUntil { toasts().any { "невірні параметри" in it } }
    }

    @Test
    fun deletedCharacterLeavesTheList() {
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        createAndReturnHome(activity, "Ivan", "Sirko")
        val character = account().characters.single()
        // The arguments are the server id, then the character id; the stub server removes only a
        // character matching both and otherwise answers 404.
        LauncherHost.post(activity, "Home:DeleteCharacter", "[1, ${character.id}]")
        LauncherHost.waitUntil { toasts().any { "Персонаж успішно видалений!" in it } }
        assertTrue(account().characters.isEmpty())
    }

    @Test
    fun donateAndSocialButtonsOpenTheConfiguredLinks() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Home:ClickSocialButton", """["youtube"]""")
        LauncherHost.post(activity, "Home:ClickDonate", "[]")
        LauncherHost.waitUntil { LauncherHost.startedActivities.size >= 2 }
        // The expected link is the youtube entry of the stub server's config.json socials.
        assertTrue(LauncherHost.startedActivities.any { it.dataString == "${server.baseUrl}social/youtube" })
    }

    @Test
    fun firstPlayOpensThePresetGateThenDownloadsAndStartsTheGame() {
        // Puts one file into the served game files, so game_files_v2.json lists an entry to verify
        // and download.
        File(LauncherHost.gameFilesDir, "data/play.txt").apply { parentFile!!.mkdirs(); writeText("play") }
        // With the preset screen marked as not shown, ClickPlay goes to graphic-presets before the
        // game starts.
        SettingsStorage.setGraphicPresetShown(app, false)
        val activity = LauncherHost.startLauncher().get()
        signInAsGuest(activity)
        createAndReturnHome(activity, "Taras", "Bulba")
        // The quick verification that sign-in starts has finished.
        LauncherHost.waitUntil { LauncherHost.services.isNotEmpty() && DownloadStateManager.downloadState.value is DownloadServiceState.Completed }
        val character = account().characters.single()
        // Removing the local copy after the sign-in verification leaves a changed file for the
        // play flow to fetch; the readText check further down confirms that it came back.
        File(app.getExternalFilesDir(null), "data/play.txt").delete()
        // The arguments are character id, nickname, IP, game port, WebSocket port and WebSocket
        // host, the values of the stub server's server 1.
        LauncherHost.post(activity, "Home:SelectCharacter", """[${character.id}, "Taras_Bulba", "127.0.0.1", 7777, 8081, "127.0.0.1"]""")
        LauncherHost.post(activity, "Home:ClickPlay", "[]")
        waitForRoute("launcher/main/graphic-presets")
        LauncherHost.post(activity, "GraphicPresets:Select", """["medium"]""")

        // The 30 second limit covers verification, download and launch in one wait.
        LauncherHost.waitUntil(30_000) { LauncherHost.startedActivities.any { it.component?.className == "com.ixvitec.game.core.Samp" } }
        val game = LauncherHost.startedActivities.last { it.component?.className == "com.ixvitec.game.core.Samp" }
        assertEquals(character.id, game.getIntExtra("characterId", 0))
        assertEquals("Taras_Bulba", game.getStringExtra("nickName"))
        assertEquals(7777, game.getIntExtra("serverPort", 0))
        assertEquals("127.0.0.1", game.getStringExtra("wsHost"))
        assertEquals("play", File(app.getExternalFilesDir(null), "data/play.txt").readText())
        // One download round: the wait did not end on the state the sign-in verification left.
        assertEquals(1, toasts().count { "Файли гри змінено" in it })
        assertTrue(activity.isFinishing)
        assertEquals("medium", SettingsStorage.getSelectedGraphicPreset(app))
    }
}
