/*
 * Drives the launcher activity through LauncherHost, which posts page messages into its bridge and
 * records what the app sends back. Tests cover the offline splash modal and its retry, page
 * events, back navigation through WebView history, and the block on an old WebView.
 */
package com.ixvitec.online

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.robohost.LauncherHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** The launcher shell: bridge, UI events, splash retry, back press and the WebView gate. */
class HybridActivityTest : LauncherTestBase() {

    @Test
    fun splashWithoutInternetAsksAndRetriesOnTheModalAnswer() {
        // Starting with no validated internet makes the splash answer Client:Ready with a modal
        // instead of moving on.
        val activity = LauncherHost.startLauncher(validatedInternet = false).get()
        LauncherHost.post(activity, "Client:Ready", "[]")
        LauncherHost.waitUntil { messages("Global:OpenModal").isNotEmpty() }
        assertTrue(messages("Global:OpenModal").last().args.toString().contains("Повторити"))

        // The device is made ready before the answer, so the retry triggered by button 1 can reach
        // the auth route.
        LauncherHost.prepareDevice(app)
        LauncherHost.post(activity, "Modal:Response", "[1, {}]")
        waitForRoute("launcher/auth")
    }

    @Test
    fun pageEventsReachTheAppAndUnknownActionsAreDropped() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Client:RouteChange", """["launcher/main/settings"]""")
        LauncherHost.post(activity, "Global:OpenUrl", """["https://example.test/news"]""")
        LauncherHost.post(activity, "Nobody:Handles", "[]")
        LauncherHost.waitUntil { LauncherHost.startedActivities.any { it.dataString == "https://example.test/news" } }
        assertEquals("launcher/main/settings", UiManager.currentRoute.value)
        // An action with no handler is logged under NativeBridge rather than delivered.
        assertTrue(ShadowLog.getLogsForTag("NativeBridge").any { it.msg == "Unknown action: Nobody:Handles" })

        UiManager.showToast("Привіт", "info")
        LauncherHost.waitUntil { messages("Global:ShowToast").isNotEmpty() }
        // showToast reaches the page as one object argument that holds the message and the type.
        assertEquals("""[{"message":"Привіт","type":"info"}]""", messages("Global:ShowToast").last().args.toString())
    }

    @Test
    fun backPressGoesBackInThePageThenLeaves() {
        val controller = LauncherHost.startLauncher()
        val activity = controller.get()
        shadowOf(activity.webView).pushEntryToHistory("https://ixvitec-online.launcher/assets/launcher/index.html#home")
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history to go back to, the back press steps the WebView back once and the activity
        // keeps running.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Idles the main looper before checking that a back press with no history finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anOutdatedWebViewBlocksTheLauncher() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "60.0.3112.107"
        })
        try {
            val activity = LauncherHost.startLauncher().get()
            // With the old WebView reported, reading webView fails and a dialog is shown instead.
            assertFalse(runCatching { activity.webView }.isSuccess)
            assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        } finally {
            ShadowWebView.setCurrentWebViewPackage(null)
        }
    }
}
