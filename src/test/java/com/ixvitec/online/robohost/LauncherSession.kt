package com.ixvitec.online.robohost

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.descendants
import com.google.firebase.messaging.RemoteMessage
import com.ixvitec.online.HybridActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * The README's start: the launcher under Robolectric, with the stand-in server, and standard input
 * playing the launcher page (and, with the "!" lines, the browser and the device). After each line,
 * and at the end of input, it waits until the app has been quiet for [QUIET_MS]. Not a test: the
 * test command never runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineSampShadow::class, EngineSettingsShadow::class])
class LauncherSession {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = LauncherHost.server
        println("Stand-in API and CDN at ${server.baseUrl}")
        println("Lines: Action [json args] | !deeplink <uri> | !browse [url] | !google <id token> | !api up|down | !expire" +
            " | !signout | !relaunch | !shake | !push <title>|<body> | !fcmtoken <token> | !quit")
        RecordingWebView.listener = { script -> LauncherHost.parse(script)?.let { println("page <- ${it.action} ${it.args}") } }
        // The device's user allows notifications and installs from the launcher.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var controller = LauncherHost.startLauncher()
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("!quit")
        }.apply { isDaemon = true }.start()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var shownNotifications = 0
        var shownActivities = 0
        var shownEngineCalls = 0
        var shownRequests = 0
        var lastSeen = -1
        var lastChange = System.currentTimeMillis()
        var lastTurn = System.currentTimeMillis()
        while (true) {
            // The app's clock moves with real time, so its own delays take as long as on a device.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTurn))
            lastTurn = now
            LauncherHost.runSystem()
            LauncherHost.startedActivities.drop(shownActivities).forEach { intent ->
                println("started -> ${describe(intent)}")
                // The system creates the app's own activities (the game) from the intent.
                if (intent.component?.packageName == app.packageName) startActivity(intent)
            }
            shownActivities = LauncherHost.startedActivities.size
            notifications.allNotifications.drop(shownNotifications).forEach {
                println("notification -> ${it.extras.getString("android.title")}: ${it.extras.getCharSequence("android.text")}")
            }
            shownNotifications = notifications.allNotifications.size
            Engine.calls.drop(shownEngineCalls).forEach { println("engine <- $it") }
            shownEngineCalls = Engine.calls.size
            // One copy, read once: the server records on its own threads, so a request recorded
            // between two reads would be skipped.
            val requests = server.requests.toList()
            requests.drop(shownRequests).forEach { println("server <- $it") }
            shownRequests = requests.size
            val seen = RecordingWebView.scripts.size + shownActivities + shownNotifications + shownEngineCalls + shownRequests
            if (seen != lastSeen) {
                lastSeen = seen
                lastChange = System.currentTimeMillis()
            }
            if (System.currentTimeMillis() - lastChange < QUIET_MS) {
                Thread.sleep(10)
                continue
            }

            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            lastChange = System.currentTimeMillis()
            val argument = line.substringAfter(" ", "").trim()
            when {
                line.isEmpty() -> Unit
                line == "!quit" -> return
                line.startsWith("!deeplink ") -> LauncherHost.deliverDeepLink(controller, argument)
                line.startsWith("!google ") -> GoogleCredentialService.idToken = argument
                line.startsWith("!browse") -> {
                    val url = argument.ifEmpty {
                        LauncherHost.startedActivities.lastOrNull { it.action == Intent.ACTION_VIEW && it.data?.scheme == "http" }?.dataString
                    }
                    if (url == null) {
                        println("browser -> the app has started no link")
                        continue
                    }
                    val redirect = LauncherHost.browse(url)
                    println("browser -> $url ${redirect ?: "opened"}")
                    redirect?.let { LauncherHost.deliverDeepLink(controller, it) }
                }
                line == "!api up" || line == "!api down" -> server.apiDown = line == "!api down"
                line == "!expire" -> server.revokeAccessTokens()
                line == "!signout" -> {
                    server.revokeAccessTokens()
                    server.revokeRefreshTokens()
                }
                line == "!relaunch" -> {
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(HybridActivity::class.java).setup()
                }
                line == "!shake" -> LauncherHost.shake(app)
                line.startsWith("!push ") -> LauncherHost.messaging().onMessageReceived(RemoteMessage(Bundle().apply {
                    putString("title", argument.substringBefore("|"))
                    putString("body", argument.substringAfter("|", ""))
                }))
                line.startsWith("!fcmtoken ") -> LauncherHost.messaging().onNewToken(argument)
                else -> LauncherHost.post(controller.get(), line.substringBefore(" "), argument.ifEmpty { "[]" })
            }
        }
    }

    /** Creates the activity as the system would, and prints the URLs its browsers load. */
    private fun startActivity(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        (activity.window.decorView as ViewGroup).descendants.filterIsInstance<WebView>().forEach {
            println("browser in ${activity.javaClass.simpleName} -> ${shadowOf(it).lastLoadedUrl}")
        }
    }

    private fun describe(intent: Intent): String =
        listOfNotNull(intent.action, intent.dataString, intent.component?.className,
            intent.extras?.let { extras -> extras.keySet().joinToString(prefix = "{", postfix = "}") { "$it=${extras.get(it)}" } })
            .joinToString(" ")

    companion object {
        /**
         * How long the app must send, start, post and ask nothing before the next line is read. It
         * is longer than the app's longest wait of its own, the shake handler's 5 s cooldown (the
         * others: the referral's 3 s retry, and 2 s for the character fetch's retry, the Telegram
         * poll, the game files' error retry and the "ready" message). The heartbeat's 90 s period
         * is not a wait, and a quiet wait as long would never end.
         */
        const val QUIET_MS = 6_000L

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LauncherSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
