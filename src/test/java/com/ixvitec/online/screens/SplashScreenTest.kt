/*
 * Checks that Client:Ready makes the launcher publish its settings in the launcher store and route
 * to launcher/auth.
 */
package com.ixvitec.online.screens

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.robohost.LauncherHost
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashScreenTest : LauncherTestBase() {

    @Test
    fun clientReadySendsSettingsAndTheAuthRoute() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Client:Ready", "[]")
        waitForRoute("launcher/auth")
        // Argument 0 is the store name as a JSON string, quotes included; argument 1 is the store
        // content.
        assertTrue(messages("Global:SetStore").any { it.args[0].toString() == "\"launcher\"" && "settings" in it.args[1].toString() })
    }
}
