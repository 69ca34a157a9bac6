package com.ixvitec.online.robohost

import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The README's start: the launcher under Robolectric, with the stand-in server, and standard input
 * playing the launcher page (and, with the "!" lines, the browser and the device). Not a test: the
 * test command never runs it.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherSession {

    @Test
    fun run() {
        println("Stand-in API and CDN at ${LauncherHost.server.baseUrl}")
        println("Lines: Action [json args] | !deeplink <uri> | !browse <url> | !google <id token> | !quit")
        RecordingWebView.listener = { script -> LauncherHost.parse(script)?.let { println("page <- ${it.action} ${it.args}") } }
        val controller = LauncherHost.startLauncher()
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("!quit")
        }.apply { isDaemon = true }.start()

        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        var shownNotifications = 0
        var shownActivities = 0
        while (true) {
            LauncherHost.waitUntil { true }
            LauncherHost.startedActivities.drop(shownActivities).forEach { println("started -> ${describe(it)}") }
            shownActivities = LauncherHost.startedActivities.size
            notifications.allNotifications.drop(shownNotifications).forEach {
                println("notification -> ${it.extras.getString("android.title")}: ${it.extras.getCharSequence("android.text")}")
            }
            shownNotifications = notifications.allNotifications.size

            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            when {
                line.isEmpty() -> Unit
                line == "!quit" -> return
                line.startsWith("!deeplink ") -> LauncherHost.deliverDeepLink(controller, line.substringAfter(" "))
                line.startsWith("!google ") -> GoogleCredentialService.idToken = line.substringAfter(" ")
                line.startsWith("!browse ") -> {
                    val redirect = LauncherHost.browse(line.substringAfter(" "))
                    println("browser -> ${redirect ?: "opened"}")
                    redirect?.let { LauncherHost.deliverDeepLink(controller, it) }
                }
                else -> LauncherHost.post(controller.get(), line.substringBefore(" "), line.substringAfter(" ", "[]"))
            }
        }
    }

    private fun describe(intent: Intent): String =
        listOfNotNull(intent.action, intent.dataString, intent.component?.className,
            intent.extras?.let { extras -> extras.keySet().joinToString(prefix = "{", postfix = "}") { "$it=${extras.get(it)}" } })
            .joinToString(" ")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LauncherSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
