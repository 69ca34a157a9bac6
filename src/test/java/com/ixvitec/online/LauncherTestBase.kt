package com.ixvitec.online

import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.LauncherHost
import com.ixvitec.online.robohost.RecordingWebView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each test starts signed out, with no message yet sent to the page. */
@RunWith(RobolectricTestRunner::class)
abstract class LauncherTestBase {
    protected val server get() = LauncherHost.server
    protected val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopLauncher() = LauncherHost.stopLauncher()

    @Before
    fun resetHost() {
        TokenStorage.clearTokens(app)
        RecordingWebView.scripts.clear()
        server.deviceAccounts.clear()
    }

    protected fun messages(action: String) = LauncherHost.pageMessages().filter { it.action == action }

    protected fun routes() = messages("Global:SetRoute").map { it.args[0].toString().trim('"') }

    protected fun waitForRoute(route: String) =
        LauncherHost.waitUntil(state = { "routes ${routes()}" }) { routes().lastOrNull() == route }

    protected fun toasts() = messages("Global:ShowToast").map { it.args[0].toString() }

    /** Waits for the app's modal titled [title] and answers it with [buttonId], as the page does. */
    protected fun answerModal(activity: HybridActivity, title: String, buttonId: Int) {
        LauncherHost.waitUntil { messages("Global:OpenModal").any { "\"title\":\"$title\"" in it.args.toString() } }
        LauncherHost.post(activity, "Modal:Response", "[$buttonId, {}]")
    }

    /** Signs in as a guest from the auth route, as the page would. */
    protected fun signInAsGuest(activity: HybridActivity) {
        LauncherHost.post(activity, "Auth:ClickMethod", """["guest"]""")
        waitForRoute("launcher/main/home")
    }
}
