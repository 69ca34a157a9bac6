package com.ixvitec.online.screens

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.robohost.LauncherHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthScreenTest : LauncherTestBase() {

    @Test
    fun guestSignInSendsThePlayerDataAndTheHomeRoute() {
        val activity = LauncherHost.startLauncher().get()
        LauncherHost.post(activity, "Auth:ClickMethod", """["guest"]""")
        waitForRoute("launcher/main/home")
        val stores = messages("Global:SetStore").map { it.args[0].toString().trim('"') }
        assertTrue(stores.containsAll(listOf("launcher", "launcher/setCharacters", "launcher/setServers")))
        assertEquals(server.deviceAccounts.values.single(), TokenStorage.getAccountId(app))
    }
}
