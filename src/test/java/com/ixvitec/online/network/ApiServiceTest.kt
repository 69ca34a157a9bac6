/*
 * Tests AppConfig loading and ApiService calls against the launcher's test server, which records
 * each request as method plus path and can be made to fail. After each test the server's switches
 * are restored and the config is reloaded, since both are shared with other tests.
 */
package com.ixvitec.online.network

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.config.ConfigLoadStage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.host.HeartbeatController
import com.ixvitec.online.robohost.LauncherHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Config loading with its fallbacks, and the session around every API call. */
class ApiServiceTest : LauncherTestBase() {

    private val api by lazy { ApiService(app) }

    @After
    fun restoreServer() {
        server.apiDown = false
        server.cdns = listOf("cdn")
        server.accessTtlSeconds = 3600
        reloadConfig()
    }

    private fun reloadConfig(): Boolean {
        // Clearing configData by reflection makes loadConfig fetch again; it returns whether
        // loading succeeded.
        AppConfig::class.java.getDeclaredField("configData").apply { isAccessible = true }.set(AppConfig, null)
        return runBlocking { AppConfig.loadConfig() }
    }

    private fun signIn() {
        LauncherHost.prepareDevice(app)
        assertTrue(runBlocking { api.authGuest() }.isSuccess)
        // Clears the sign-in requests so each test asserts only on the calls it makes.
        server.requests.clear()
    }

    private fun apiRequests() = server.requests.filter { "/cdn" !in it && "heartbeat" !in it }

    @Test
    fun configComesFromTheFirstCdnThatAnswers() {
        server.brokenCdns += "cdn-down"
        server.cdns = listOf("cdn-down", "cdn")
        server.requests.clear()
        assertTrue(reloadConfig())
        // The CDN list comes from the API, then each CDN's config.json is tried in order until one
        // answers, and the working one becomes cdnBaseUrl.
        assertEquals(listOf("GET /launcher/cdns", "GET /cdn-down/config.json", "GET /cdn/config.json"), server.requests.toList())
        assertEquals("${server.baseUrl}cdn/", AppConfig.cdnBaseUrl)
    }

    @Test
    fun configFailsAtTheCdnListWhenNoApiHostAnswers() {
        server.apiDown = true
        assertFalse(reloadConfig())
        // With the API down, loading fails at the CDN list stage and keeps the 503 status.
        assertEquals(ConfigLoadStage.API_CDN_LIST, AppConfig.loadError!!.stage)
        assertEquals(503, AppConfig.loadError!!.statusCode)
    }

    @Test
    fun tokenNearExpiryIsRefreshedBeforeTheCall() {
        server.accessTtlSeconds = 60
        signIn()
        val before = TokenStorage.getAccessToken(app)
        assertTrue(runBlocking { api.getServers() }.isSuccess)
        // With a 60-second access token, a refresh is sent before the call rather than after a
        // failure.
        assertEquals(listOf("POST /auth/refresh", "GET /servers"), apiRequests())
        assertTrue(before != TokenStorage.getAccessToken(app))
    }

    @Test
    fun unauthorizedCallRefreshesOnceAndRetries() {
        signIn()
        server.revokeAccessTokens()
        assertTrue(runBlocking { api.getServers() }.isSuccess)
        // A revoked token yields one failed call, one refresh and one retry.
        assertEquals(listOf("GET /servers", "POST /auth/refresh", "GET /servers"), apiRequests())
    }

    @Test
    fun refusedRefreshEndsTheSession() {
        var expired = false
        // Installs a callback that records when the session is ended.
        NetworkModule.init(app) { expired = true }
        signIn()
        server.revokeAccessTokens()
        server.revokeRefreshTokens()
        assertTrue(runBlocking { api.getServers() }.isFailure)
        assertTrue(expired)
        assertFalse(TokenStorage.hasTokens(app))
    }

    @Test
    fun heartbeatReachesTheServerWhileSignedIn() {
        signIn()
        val scope = CoroutineScope(Dispatchers.IO)
        HeartbeatController(api, scope).start()
        try {
            LauncherHost.waitUntil { server.heartbeats.isNotEmpty() }
        } finally {
            // The scope is cancelled even if the wait fails, so the heartbeat loop stops.
            scope.cancel()
        }
        assertTrue(server.heartbeats.last().endsWith(":idle"))
    }
}
