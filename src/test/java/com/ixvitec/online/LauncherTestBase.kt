package com.ixvitec.online

import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.LauncherHost
import com.ixvitec.online.robohost.RecordingWebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each test starts signed out, with no message yet sent to the page. */
@RunWith(RobolectricTestRunner::class)
abstract class LauncherTestBase {
    protected val server get() = LauncherHost.server
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetHost() {
        TokenStorage.clearTokens(app)
        RecordingWebView.scripts.clear()
    }

    protected fun messages(action: String) = LauncherHost.pageMessages().filter { it.action == action }

    protected fun routes() = messages("Global:SetRoute").map { it.args[0].toString().trim('"') }

    protected fun waitForRoute(route: String) = LauncherHost.waitUntil { routes().lastOrNull() == route }
}
