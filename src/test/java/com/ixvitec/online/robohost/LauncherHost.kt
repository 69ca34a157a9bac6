package com.ixvitec.online.robohost

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.ixvitec.online.HybridActivity
import com.ixvitec.online.core.config.ApiHostManager
import com.ixvitec.online.push.IxvitecFirebaseMessagingService
import com.ixvitec.online.stub.LauncherStubServer
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

/**
 * The host's part, shared by the tests and the start: what a device gives that Robolectric lacks,
 * the stand-in server, and the launcher page's side of the bridge.
 */
object LauncherHost {
    const val DEVICE_ID = "stub-device-1"

    val gameFilesDir = System.getProperty("stub.gameFiles").orEmpty().ifEmpty { null }?.let(::File)
        ?: Files.createTempDirectory("stub-cdn").toFile()
    /** With the start's settings (README), read before the Application starts; the tests set none. */
    val server = LauncherStubServer(gameFilesDir).apply {
        maintenance = System.getProperty("stub.maintenance").toBoolean()
        apiDown = System.getProperty("stub.apiDown").toBoolean()
        System.getProperty("stub.launcherVersion")?.toIntOrNull()?.takeIf { it > 0 }?.let { version ->
            appWebVersion = version
            launcherApk = "stand-in launcher APK $version".toByteArray()
        }
    }

    /** A message the app sent to the page: window.receiveFromNative(action, args). */
    data class PageMessage(val action: String, val args: JsonArray)

    /**
     * Before the Application starts: the API setting, the device's key store, and the app's log
     * lines written to $LOGCAT_DIR/<pid>.log for the logcat stand-in (stubs/bin/logcat).
     */
    fun prepareProcess() {
        System.setProperty(ApiHostManager.BASE_URL_PROPERTY, server.baseUrl)
        AndroidKeyStoreStandIn.install()
        val pid = ProcessHandle.current().pid().toInt()
        ShadowProcess.setPid(pid)
        val logcatDir = System.getenv("LOGCAT_DIR")
        if (logcatDir != null && ShadowLog.stream == null) {
            ShadowLog.stream = PrintStream(FileOutputStream(File(logcatDir, "$pid.log").apply { parentFile.mkdirs() }, true), true)
        }
    }

    /**
     * A device id, an accelerometer, a network with validated internet, and the manifest's FirebaseInitProvider,
     * which a device creates at start and Robolectric does not.
     */
    fun prepareDevice(app: Application, validatedInternet: Boolean = true) {
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixvitec.online.firebaseinitprovider")
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        val sensors = app.getSystemService(SensorManager::class.java)!!
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validatedInternet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private var launcher: ActivityController<HybridActivity>? = null

    fun startLauncher(validatedInternet: Boolean = true): ActivityController<HybridActivity> {
        stopLauncher()
        prepareDevice(RuntimeEnvironment.getApplication(), validatedInternet)
        return Robolectric.buildActivity(HybridActivity::class.java).setup().also { launcher = it }
    }

    /** Ends the launcher and its services as the system would, so that nothing of it outlives a run. */
    fun stopLauncher() {
        // Idling lets the work already queued on the main thread, and the cancellations, finish.
        shadowOf(Looper.getMainLooper()).idle()
        launcher?.pause()?.stop()?.destroy()
        launcher = null
        services.values.forEach { it.onDestroy() }
        services.clear()
        startedActivities.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts as the page's `window.AndroidBridge.postMessage(action, json)` does. */
    fun post(activity: HybridActivity, action: String, json: String) {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, action, json)
    }

    fun parse(script: String): PageMessage? {
        val call = Regex("""^javascript:window\.receiveFromNative\((".*?(?<!\\)"), (".*")\)$""", RegexOption.DOT_MATCHES_ALL)
            .find(script) ?: return null
        val action = Json.parseToJsonElement(call.groupValues[1]).jsonPrimitive.content
        val args = Json.parseToJsonElement(Json.parseToJsonElement(call.groupValues[2]).jsonPrimitive.content).jsonArray
        return PageMessage(action, args)
    }

    fun pageMessages(): List<PageMessage> = RecordingWebView.scripts.mapNotNull(::parse)

    /** Services the system has created for the app, by class name. */
    val services = HashMap<String, Service>()
    /** Intents the app started, as the system saw them. */
    val startedActivities = CopyOnWriteArrayList<Intent>()

    /**
     * Plays the system's part: delivers the service starts the app asked for (creating the service
     * the first time) and keeps the activities it started.
     */
    fun runSystem() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, 1)
        }
        while (true) startedActivities += shadowApp.nextStartedActivity ?: break
    }

    /** Runs the main looper and the system's part until [done] holds, while background work goes on. */
    fun waitUntil(timeoutMs: Long = 15_000, state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            runSystem()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting; ${state()}" }
            Thread.sleep(10)
        }
    }

    /** Shakes the device as the support-log gesture does: strong peaks on the accelerometer. */
    fun shake(context: Context) {
        val sensors = context.getSystemService(SensorManager::class.java)!!
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        for (z in listOf(9.8f, 30f, 9.8f, 30f)) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).setTimestamp(System.nanoTime()).build()
            )
            Thread.sleep(120)
        }
    }

    fun messaging(): IxvitecFirebaseMessagingService =
        Robolectric.buildService(IxvitecFirebaseMessagingService::class.java).create().get()

    fun deliverDeepLink(controller: ActivityController<HybridActivity>, uri: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /**
     * Opens [url] as a browser would; a redirect to the launcher's scheme is returned, so that the
     * run can deliver it as the deep link it is.
     */
    fun browse(url: String): String? =
        OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).build()).execute()
            .use { it.header("Location")?.takeIf { location -> location.startsWith("ixvitec-launcher:") } }
}
