/*
 * Drives the game activity under Robolectric with shadows that record each engine call as a string
 * in Engine.calls. Tests start the activity with the launcher's extras and check the engine's
 * start call. They also check the in-game browser's file serving, lifecycle and touch routing, and
 * how SettingsUtil stores settings and button layouts on disk and forwards them to the engine.
 */
package com.ixvitec.game

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import com.ixvitec.game.core.Samp
import com.ixvitec.game.ui.pause_menu.SettingsUtil
import com.ixvitec.game.ui.pause_menu.Widget
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.Engine
import com.ixvitec.online.robohost.EngineSampShadow
import com.ixvitec.online.robohost.EngineSettingsShadow
import com.ixvitec.online.robohost.LauncherHost
import com.ixvitec.online.stub.LauncherStubServer
import com.wellaren.sampmobilecef.CefFrameLayout
import com.wellaren.sampmobilecef.CefJavaManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The game activity, its pause-menu settings and the in-game browser, with the engine recorded. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineSampShadow::class, EngineSettingsShadow::class])
class SampTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settingsDir get() = File(app.getExternalFilesDir(null), "SAMP/player_settings")

    @Before
    fun browserBuildInstalled() {
        // Engine.calls is shared across tests, so it is cleared first to keep the first() and
        // last() assertions about this test's calls only.
        Engine.calls.clear()
        // The browser's installed build is a zip archive at this path, and its single index.html
        // is what the serving test expects to read back.
        File(app.filesDir, "ixvitec_ui").writeBytes(LauncherStubServer.zip(mapOf("index.html" to "<p>in game</p>")))
    }

    private fun startGame(): Samp = gameController().get()

    private fun gameController(): ActivityController<Samp> {
        val intent = Intent(app, Samp::class.java)
            .putExtra("characterId", 7).putExtra("nickName", "Taras_Bulba")
            .putExtra("serverIp", "127.0.0.1").putExtra("serverPort", 7777)
            .putExtra("wsHost", "127.0.0.1").putExtra("wsPort", 8081)
        // setup() runs the activity through create, start and resume, so the browser layout
        // already exists when the helpers look for it.
        return Robolectric.buildActivity(Samp::class.java, intent).setup()
    }

    private fun browserLayouts(game: Samp): List<CefFrameLayout> {
        val root = game.findViewById<FrameLayout>(android.R.id.content)!!
        // Only direct children of the content frame are counted, so a destroyed browser shows as
        // an empty list and a duplicated one as a size above one.
        return (0 until root.childCount).map(root::getChildAt).filterIsInstance<CefFrameLayout>()
    }

    private fun browserLayout(game: Samp) = browserLayouts(game).single()

    @Test
    fun gameStartsWithTheLaunchersExtrasAndJoinsTheBrowser() {
        TokenStorage.saveGameToken(app, "game-jwt")
        val game = startGame()
        // The first engine call must be the start call, carrying the nickname, the server address
        // and the WebSocket address from the intent extras, in that order.
        assertEquals("initSAMP Taras_Bulba 127.0.0.1:7777 127.0.0.1:8081", Engine.calls.first())
        val webView = browserLayout(game).getChildAt(0) as android.webkit.WebView
        assertEquals("https://ixvitec-online.cef/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("game-jwt", Samp.authToken)
    }

    @Test
    fun browserServesTheInstalledBuildAndRefusesEscapes() {
        val webView = browserLayout(startGame()).getChildAt(0) as android.webkit.WebView
        val client = shadowOf(webView).webViewClient
        fun get(url: String) = client.shouldInterceptRequest(webView, request(url))
        assertEquals("<p>in game</p>", get("https://ixvitec-online.cef/index.html")!!.data.reader().readText())
        val escape = get("https://ixvitec-online.cef/../shared_prefs/x.xml")
        // A path containing .. must not escape the installed build; the test passes on no
        // response, a 404, or a response without data.
        assertTrue(escape == null || escape.statusCode == 404 || escape.data == null)
    }

    @Test
    fun browserCallsOfTheEngineKeepOneBrowserAndADestroyedOneStaysGone() {
        val controller = gameController()
        val game = controller.get()
        // The engine reaches the browser through the game activity's manager.
        val browser = Samp::class.java.getDeclaredField("cefJavaManager").apply { isAccessible = true }.get(game) as CefJavaManager
        val url = "https://ixvitec-online.cef/index.html"
        browser.initBrowser(url)
        browser.destroyBrowser()
        // Idling the main looper runs any posted work before the layouts are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(browserLayouts(game).isEmpty())

        browser.initBrowser(url)
        browser.onViewDetached()
        // After a detach, pausing and resuming must bring back exactly one browser, not add a
        // second.
        controller.pause().resume()
        assertEquals(1, browserLayouts(game).size)

        browser.showBrowserView()
        browser.destroyBrowser()
        controller.pause().resume()
        assertTrue(browserLayouts(game).isEmpty())
    }

    @Test
    fun touchesOutsideTheSyncedZonesGoToTheGame() {
        val layout = browserLayout(startGame())
        // Gives the layout a 1080 by 720 size; the synced zone covers x from 0 to 200 and y from 0
        // to 100.
        layout.layout(0, 0, 1080, 720)
        layout.syncInteractiveZones("""[{"x":0,"y":0,"width":200,"height":100}]""")
        fun down(x: Float, y: Float) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0)
        // A touch at 50,50 lies inside the zone and stays with the browser; a touch at 600,500
        // lies outside, so it is intercepted and the browser does not consume it.
        assertFalse(layout.onInterceptTouchEvent(down(50f, 50f)))
        assertTrue(layout.onInterceptTouchEvent(down(600f, 500f)))
        assertFalse(layout.dispatchTouchEvent(down(600f, 500f)))
    }

    @Test
    fun settingsAreStoredPerCategoryAndHandedToTheEngine() {
        startGame()
        // Setting id 0 is stored as BRIGHTNESS in graphic_settings.json; the update returns true,
        // reaches the engine as updateMenuParam 0=85 and is written to that file.
        assertTrue(SettingsUtil.updateSetting(0, 85))
        assertEquals("updateMenuParam 0=85", Engine.calls.last())
        assertTrue("\"BRIGHTNESS\":85" in File(settingsDir, "graphic_settings.json").readText())
        assertFalse(SettingsUtil.updateSetting(99, 1))

        SettingsUtil.resetSettingsTab("graphics")
        assertEquals(60, SettingsUtil.getSettingValue(0))
    }

    @Test
    fun buttonSizeIsClampedStoredAndExitAimReloadedFromItsOwnEntry() {
        startGame()
        val sprint = Widget.WIDGET_BUTTON_SPRINT.value
        // An empty layout file, as an interrupted write leaves it, loads the default layout.
        File(settingsDir, "on_foot_button_settings.json").apply { parentFile!!.mkdirs(); writeText("") }
        SettingsUtil.loadButtonPositions()
        assertTrue(Engine.calls.any { it.startsWith("updateGameButton $sprint ") })
        // A requested 100 by 100 size is stored as 56 by 56 while the position is kept as given,
        // so the size is clamped.
        assertTrue(SettingsUtil.updateButtonPosition(sprint, 100f, 200f, 100f, 100f))
        assertArrayEquals(floatArrayOf(100f, 200f, 56f, 56f), SettingsUtil.getButtonPosition(sprint), 0f)
        assertTrue(File(settingsDir, "on_foot_button_settings.json").exists())

        val exitAim = Widget.WIDGET_EXIT_TARGETING.value
        SettingsUtil.updateButtonPosition(exitAim, 300f, 40f, 24f, 24f)
        Engine.calls.clear()
        SettingsUtil.loadButtonPositions()
        // Reloading must send the exit-aim button exactly as stored, in the form updateGameButton
        // id x,y wxh.
        assertTrue(Engine.calls.contains("updateGameButton $exitAim 300.0,40.0 24.0x24.0"))
        assertNull(SettingsUtil.getButtonPosition(-5))
    }

    @Test
    fun launcherPresetMergesIntoGraphicSettings() {
        // Without starting the game, a launcher preset for setting 3 is merged into the file, and
        // the existing BRIGHTNESS key stays.
        SettingsUtil.applyGraphicPreset(app, mapOf(3 to 0))
        val text = File(settingsDir, "graphic_settings.json").readText()
        assertTrue("\"SHADOW_QUALITY\":0" in text)
        assertTrue("\"BRIGHTNESS\"" in text)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
