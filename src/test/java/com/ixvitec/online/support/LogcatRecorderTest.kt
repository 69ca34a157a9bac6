package com.ixvitec.online.support

import android.util.Log
import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.robohost.LauncherHost
import org.junit.Test

/**
 * The streaming recorder, in a class of its own: it starts once per process, writing into the files
 * dir of the first test that starts the app.
 */
class LogcatRecorderTest : LauncherTestBase() {

    @Test
    fun eachLoggedLineReachesTheFileWhileTheAppRuns() {
        LauncherHost.startLauncher()
        Log.i("LogcatRecorderTest", "line logged while the recorder runs")
        LauncherHost.waitUntil(5_000) { "line logged while the recorder runs" in LogcatRecorder.logFile(app).readText() }
    }
}
