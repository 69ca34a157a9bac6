/*
 * Game activity that reads launch parameters from its intent, passes them to native code through
 * initSAMP, then layers an in-game browser over the root view. It also publishes itself in the
 * static activity field. The companion's JNI-facing accessors all read that field, so they are
 * only usable after onCreate has run. Shake-to-log support and the browser are started and stopped
 * with the activity's resume and pause. The vibration methods are forwarding calls into a
 * VibrationController that is created on first use.
 */
package com.ixvitec.game.core

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.support.SentryContext
import com.ixvitec.online.support.SupportLogShakeHandler
import com.wellaren.sampmobilecef.CefClientManager
import com.wellaren.sampmobilecef.CefJavaManager
import java.security.MessageDigest
import kotlin.system.exitProcess

class Samp : GTASA() {
    private var supportLogShakeHandler: SupportLogShakeHandler? = null
    private var cefJavaManager: CefJavaManager? = null
    private val vibration by lazy { VibrationController(this) }

    private external fun initSAMP(nickName: String, serverIp: String, serverPort: Int, wsHost: String, wsPort: Int)

    companion object {
        private const val TAG = "Samp"

        @JvmStatic
        lateinit var activity : AppCompatActivity

        external fun dumpProfilerLogs()
        external fun playUrlSound(url: String)
        external fun gameFilesChecked(isChecked: Boolean)
        external fun sendCommand(cmd: String)
        external fun jniDestroy()

        @JvmStatic
        fun destroyApp() {
            jniDestroy()
        }

        // Being lazy, it is looked up once from whichever activity is stored at first access and
        // then kept.
        val windowManager by lazy {
            activity.getSystemService(WINDOW_SERVICE) as WindowManager
        }

        @JvmStatic
        val authToken: String
            get() = TokenStorage.getGameToken(activity)

        @JvmStatic
        val deviceID: String
            get() = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

        @JvmStatic
        val versionCode: Int
            get() = 180

        @JvmStatic
        val versionName: String
            get() = "1.8.0-web"

        // Exception not throws
        @JvmStatic
        private val signature: String
            get() {
                var signatureBase64: String? = null

                try {
                    val info: PackageInfo = activity.packageManager.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNATURES
                    )
                    for (signature in info.signatures!!) {
                        val md: MessageDigest = MessageDigest.getInstance("SHA")
                        md.update(signature.toByteArray())
                        signatureBase64 = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                    }
                } catch (e: Exception) {
                }

                return signatureBase64.toString()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Get from intent
        activity = this

        val nickName = intent.getStringExtra("nickName") ?: "No_Name"
        val serverIp = intent.getStringExtra("serverIp") ?: "127.0.0.1"
        val serverPort = intent.getIntExtra("serverPort", 7777)
        val wsHost = intent.getStringExtra("wsHost") ?: ""
        val wsPort = intent.getIntExtra("wsPort", 0)
        SentryContext.syncAccountFromStorage(this)
        val characterId = intent.getIntExtra("characterId", -1)
        // Only a positive id counts as a character: the default -1 and an explicit 0 both record
        // just the nickname.
        if (characterId > 0) {
            SentryContext.setCharacter(characterId, nickName)
        } else {
            SentryContext.setCharacterNickname(nickName)
        }
        // The native side receives the launch parameters before super.onCreate runs.
        initSAMP(nickName, serverIp, serverPort, wsHost, wsPort)
        super.onCreate(savedInstanceState)
        // Called only after super.onCreate has returned.
        SentryContext.onNativeLibrariesLoaded()
        supportLogShakeHandler = SupportLogShakeHandler(
            activity = this,
            scope = lifecycleScope,
            showToast = { message ->
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            },
        )
        init()
    }

    fun init() {
        // The in-game browser over the activity's root view, serving the UI zip from filesDir.
        val clientManager = CefClientManager(this)
        cefJavaManager = CefJavaManager(findViewById<FrameLayout>(android.R.id.content), this).also {
            // The two managers hold references to each other, and both links are made before
            // initBrowser loads the page.
            it.setClientManager(clientManager)
            clientManager.setJavaManager(it)
            it.initBrowser("https://ixvitec-online.cef/index.html")
        }
    }

    override fun onResume() {
        super.onResume()
        cefJavaManager?.onResume()
        // The shake handler starts after the browser resumes, and onPause stops it before pausing
        // the browser, mirroring this order.
        supportLogShakeHandler?.start()
    }

    override fun onPause() {
        supportLogShakeHandler?.stop()
        cefJavaManager?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun exitGame() {
        finishAndRemoveTask()
        // exitProcess ends the process at once instead of waiting for the finishing task to wind
        // down.
        exitProcess(0)
    }

    /**
     * Returns the controller's bit flags: 0 when there is no vibrator, 1 without amplitude
     * control, 3 with it.
     */
    fun goVibrateCaps(): Int = vibration.caps()

    fun goVibratePreset(preset: Int) = vibration.playPreset(preset)

    fun goVibrateOneShot(durationMs: Int, amplitude: Int) =
        vibration.playOneShot(durationMs, amplitude)

    fun goVibratePattern(timings: LongArray, amplitudes: IntArray, repeat: Int) =
        vibration.playPattern(timings, amplitudes, repeat)

    fun goVibrateCancel() = vibration.cancel()
}
