/*
 * Checks the in-app update: with the stub server advertising version 200 and serving an APK,
 * accepting the update modal has to save the APK and open the installer on its file provider URI.
 */
package com.ixvitec.online.updater

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.robohost.LauncherHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LauncherUpdaterTest : LauncherTestBase() {

    private fun reloadConfig() {
        // The private configData field is set to null by reflection before loadConfig runs again,
        // so AppConfig picks up the server's changed config.json fields.
        AppConfig::class.java.getDeclaredField("configData").apply { isAccessible = true }.set(AppConfig, null)
        runBlocking { AppConfig.loadConfig() }
    }

    @Test
    fun newerVersionDownloadsTheApkAndStartsTheInstaller() {
        // Set before reloading, because config.json reports appWebVersion, with the APK link
        // pointing at launcher.apk on the last CDN folder.
        server.appWebVersion = 200
        server.launcherApk = "PK launcher 200".toByteArray()
        try {
            reloadConfig()
            // Lets the app request package installs, so the flow goes on to the installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val activity = LauncherHost.startLauncher().get()
            signInAsGuest(activity)
            answerModal(activity, "Доступне оновлення", 1)
            LauncherHost.waitUntil { LauncherHost.startedActivities.any { it.type == "application/vnd.android.package-archive" } }
            val installer = LauncherHost.startedActivities.last { it.type == "application/vnd.android.package-archive" }
            assertEquals("content://com.ixvitec.online.fileprovider/apk_downloads/app-web-release-200.apk", installer.dataString)
            val apk = File(app.getExternalFilesDir(null), "apk_downloads/app-web-release-200.apk")
            assertArrayEquals(server.launcherApk, apk.readBytes())
        } finally {
            // Going back to version 0 and reloading leaves later tests with a config that has no
            // update.
            server.appWebVersion = 0
            reloadConfig()
        }
    }
}
