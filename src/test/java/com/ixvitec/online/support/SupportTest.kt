/*
 * Covers the support features through LauncherHost and Robolectric. A shake has to leave exactly
 * one zip in support_logs, with device_info.txt and app_logcat.txt, and open a chooser that shares
 * it. The recorder's file has to hold the activity's creation line, and a recorded process exit
 * has to show up in exit_reasons.txt.
 */
package com.ixvitec.online.support

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.net.Uri
import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.robohost.LauncherHost
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** Shake to send logs, and the exit reasons report. */
class SupportTest : LauncherTestBase() {

    @Test
    fun shakeBuildsTheSupportBundleAndOpensTheShareChooser() {
        val root = app.getExternalFilesDir(null)!!
        val activity = LauncherHost.startLauncher().get()
        Thread.sleep(650)
        LauncherHost.shake(activity)
        LauncherHost.waitUntil(state = { toasts() }) { LauncherHost.startedActivities.any { it.action == Intent.ACTION_CHOOSER } }
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and that intent holds the
        // shared file as EXTRA_STREAM.
        val send = LauncherHost.startedActivities.last { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The content URI goes through the app's file provider under support_logs, the same folder
        // that is searched below.
        assertTrue(uri.toString().startsWith("content://com.ixvitec.online.fileprovider/support_logs/"))
        val zip = File(root, "support_logs").listFiles()!!.single { it.name.endsWith(".zip") }
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // Entries are matched by suffix, so they may sit in folders inside the zip; on failure the
        // message lists every name.
        assertTrue(names.toString(), names.any { it.endsWith("device_info.txt") } && names.any { it.endsWith("app_logcat.txt") })
    }

    @Test
    fun recorderFileHoldsTheLinesTheAppLogged() {
        LauncherHost.startLauncher()
        LogcatRecorder.flushBuffer(app)
        val recorded = LogcatRecorder.logFile(app).readText()
        assertTrue(recorded, "D/HybridActivity: HybridActivity created" in recorded)
    }

    @Test
    fun lastExitsAreWrittenToTheReport() {
        val activityManager = app.getSystemService(ActivityManager::class.java)!!
        // Robolectric's shadow ActivityManager records a crash exit for this package with pid
        // 4242, which reportLastExits has to write into the report.
        shadowOf(activityManager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(4242)
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).build()
        )
        ExitReasonReporter.reportLastExits(app)
        val report = File(app.getExternalFilesDir(null), "exit_reasons.txt").readText()
        assertTrue(report, "4242" in report)
    }
}
