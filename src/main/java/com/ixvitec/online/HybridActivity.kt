/*
 * Hosts the launcher's single WebView page and connects it to native screen handlers. onCreate
 * first checks the installed WebView version. If it is blocked, it stops early and onResume later
 * re-checks and recreates the activity. Otherwise it builds the WebView and bridge, starts loading
 * the UI, creates the screens and forwards every UiManager event to the page through send.
 * Messages from the page are offered to the screens in list order. Page requests under a fixed
 * https authority are served from a launcher archive or from bundled assets by an asset router,
 * which stays null until the archive has loaded.
 */
package com.ixvitec.online

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import com.ixvitec.online.core.bridge.NativeBridge
import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.ToastPayload
import com.ixvitec.online.core.bridge.UiEvent
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.webview.LauncherUiArchive
import com.ixvitec.online.core.webview.WebViewChecker
import com.ixvitec.online.core.webview.WebViewUpdateDialog
import com.ixvitec.online.download.GameFilesUtils
import com.ixvitec.online.host.DeepLinkRouter
import com.ixvitec.online.host.DownloaderInitializer
import com.ixvitec.online.host.HeartbeatController
import com.ixvitec.online.network.ApiService
import com.ixvitec.online.network.NetworkModule
import com.ixvitec.online.screens.auth.AuthScreen
import com.ixvitec.online.screens.home.HomeScreen
import com.ixvitec.online.screens.settings.SettingsScreen
import com.ixvitec.online.screens.splash.SplashScreen
import com.ixvitec.online.screens.ui.UiHandler
import com.ixvitec.online.support.SupportLogShakeHandler
import com.ixvitec.online.updater.LauncherUpdater
import com.ixvitec.online.updater.LauncherUpdaterImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

class HybridActivity : AppCompatActivity(), ScreenHost {

    /**
     * Shared with the bridge and every screen; ignoreUnknownKeys lets payloads carry extra fields
     * without failing decoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Coroutines launched here are cancelled when the activity's lifecycle is destroyed, so the
     * event collector and update check never outlive it.
     */
    private val scope = lifecycleScope

    /**
     * Order matters: the bridge handler uses any, which stops at the first screen whose handle
     * returns true, so an earlier screen can claim an action before later ones see it.
     */
    private lateinit var screens: List<Screen>

    /**
     * Never assigned when the version check blocks startup, which is why onPause and onDestroy
     * test isInitialized first.
     */
    lateinit var webView: WebView
    lateinit var authScreen: AuthScreen
    private lateinit var bridge: NativeBridge
    private lateinit var supportLogShakeHandler: SupportLogShakeHandler

    /** Launcher updater abstraction. */
    private val launcherUpdater: LauncherUpdater = LauncherUpdaterImpl()

    /**
     * Built on first use by handle(intent), with its own ApiService instance.
     */
    private val deepLinkRouter by lazy { DeepLinkRouter(this, ApiService(this), scope) }

    /**
     * Written by the loading coroutine on the main thread and read in shouldInterceptRequest on a
     * WebView worker thread; volatile makes the write visible there.
     */
    @Volatile
    private var assetRouter: LauncherAssetRouter? = null
    /**
     * Set only when checkWebViewVersion returns false; onResume and onPause read it to skip
     * WebView work.
     */
    private var webViewBlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Created before the version check so onResume and onPause can start and stop it even when
        // startup is blocked.
        supportLogShakeHandler = SupportLogShakeHandler(
            activity = this,
            scope = lifecycleScope,
            showToast = { message: String -> UiManager.showToast(message, "info") }
        )

        // Check WebView version before creating WebView
        if (!checkWebViewVersion()) {
            // Returning here skips the WebView, bridge, screens, back handler and deep-link
            // handling; onResume retries once the user returns.
            webViewBlocked = true
            return
        }

        setupWebView()
        loadLauncherUi()
        // The callback wraps navigation in runOnUiThread, so it works even if NetworkModule
        // invokes it off the main thread.
        NetworkModule.init(this) {
            runOnUiThread {
                UiManager.navigateTo("launcher/auth")
            }
        }
        configureFullscreenWindow()
        hideSystemUI()
        // lifecycleScope launches on the main dispatcher and suspends at the IO switch in
        // loadLauncherUi, so screens is assigned here before loadUrl runs and before the page can
        // send its first action.
        setupScreens()
        registerUiEvents()
        checkNotificationPermission()

        DownloaderInitializer.initialize(applicationContext)

        // Start app-level heartbeat
        HeartbeatController(ApiService(this), scope).start()

        // Steps back through WebView history first. With no history left, the callback disables
        // itself so the re-dispatch reaches the default handler instead of looping back here. It
        // stays disabled afterwards.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Covers the launching intent; onNewIntent covers intents delivered to the running
        // instance.
        deepLinkRouter.handle(intent)

        Log.d(TAG, "HybridActivity created")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        deepLinkRouter.handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs before the blocked check, so shake handling is active even while the update dialog
        // is shown.
        supportLogShakeHandler.start()

        // If WebView was blocked at startup, re-check compatibility
        if (webViewBlocked) {
            val info = WebViewChecker.getWebViewInfo(this)
            // Only a REQUIRED status keeps the block. A null info, RECOMMENDED or OK falls through
            // to the restart.
            if (info != null && WebViewChecker.getUpdateStatus(info) == WebViewChecker.UpdateStatus.REQUIRED) {
                // Still blocked — show dialog again
                WebViewUpdateDialog.show(this, info, required = true)
                return
            }
            // WebView was updated! Restart the activity cleanly.
            Log.d(TAG, "WebView updated, restarting activity")
            // Cleared before recreate; the new instance repeats the full check in its own
            // onCreate.
            webViewBlocked = false
            recreate()
            return
        }

        // Reached only when the WebView exists, since the blocked branch always returns.
        webView.onResume()

        // Notify the launcher updater that the host has resumed.
        launcherUpdater.onHostResume(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are forwarded; the data intent is not used.
        launcherUpdater.onHostActivityResult(requestCode, resultCode)
    }

    override fun onPause() {
        supportLogShakeHandler.stop()
        super.onPause()
        // Nothing to pause when the WebView was never created or startup was blocked.
        if (!::webView.isInitialized || webViewBlocked) return
        pauseWebViewMedia()
        webView.onPause()
    }

    private fun pauseWebViewMedia() {
        try {
            // Pauses every audio and video element in the page, each in its own try so one failing
            // element does not stop the rest; no result callback is needed.
            webView.evaluateJavascript(
                "document.querySelectorAll('audio,video').forEach(function(m){try{m.pause()}catch(e){}});",
                null
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to pause WebView media", e)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars hidden with the swipe-to-show behavior can come back, so they are hidden again
        // whenever focus returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideSystemUI()
    }

    override fun onDestroy() {
        // Teardown runs stop, blank page, detach from parent, clear children, destroy. Any
        // exception is logged so super.onDestroy still runs.
        if (::webView.isInitialized) {
            try {
                webView.stopLoading()
                webView.loadUrl("about:blank")
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.removeAllViews()
                webView.destroy()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to destroy WebView", e)
            }
        }
        super.onDestroy()
        Log.d(TAG, "HybridActivity destroyed")
    }

    // region WebView Version Check

    /**
     * Check if the installed WebView meets minimum requirements.
     * Shows a blocking dialog if the WebView is critically outdated.
     *
     * @return true if WebView is compatible, false if blocked
     */
    private fun checkWebViewVersion(): Boolean {
        val info = WebViewChecker.getWebViewInfo(this)
        // An unknown version counts as compatible rather than blocking the user.
        if (info == null) {
            // Can't determine version — allow launch but log warning
            Log.w(TAG, "Could not determine WebView version, allowing launch")
            return true
        }

        val status = WebViewChecker.getUpdateStatus(info)
        Log.d(TAG, "WebView: ${info.packageName} v${info.versionName} → status=$status")

        // REQUIRED shows a blocking dialog and returns false. RECOMMENDED shows a dismissible one
        // and returns true. OK returns true silently.
        return when (status) {
            WebViewChecker.UpdateStatus.REQUIRED -> {
                WebViewUpdateDialog.show(this, info, required = true)
                false // Block WebView creation
            }
            WebViewChecker.UpdateStatus.RECOMMENDED -> {
                WebViewUpdateDialog.show(this, info, required = false)
                true // Allow launch
            }
            WebViewChecker.UpdateStatus.OK -> true
        }
    }

    // endregion

    private fun checkLauncherUpdate() {
        // Suspends until currentRoute first emits the home route, waits 500 ms, then runs the
        // updater, which starts game file verification through its callback. Each call launches a
        // separate coroutine.
        scope.launch {
            UiManager.currentRoute.first { it == "launcher/main/home" }
            delay(500)
            launcherUpdater.checkAndUpdate(this@HybridActivity) {
                // Run game file verification
                GameFilesUtils.startVerification(this@HybridActivity)
            }
        }
    }

    private fun setupScreens() {
        // One ApiService instance is shared by every screen.
        val api = ApiService(this)

        authScreen = AuthScreen(
            context = this,
            activity = this,
            api = api,
            scope = scope,
            json = json,
            onStartFileVerification = { checkLauncherUpdate() }
        )

        screens = listOf(
            SplashScreen(
                context = this,
                activity = this,
                api = api,
                scope = scope,
                json = json,
                onSessionRestored = {
                    val autoLoginOk = authScreen.fetchAndSendAllPlayerData()
                    if (autoLoginOk) {
                        checkLauncherUpdate()
                    }
                    autoLoginOk
                }
            ),
            authScreen,
            HomeScreen(
                context = this,
                activity = this,
                api = api,
                scope = scope,
                json = json
            ),
            SettingsScreen(
                context = this,
                activity = this,
                api = api,
                scope = scope,
                json = json
            ),
            UiHandler(
                context = this,
                activity = this,
                api = api,
                scope = scope,
                json = json
            )
        )
    }

    /**
     * Maps each UiEvent to a page action name. NavigateBack is the one case handled natively
     * through WebView history rather than sent to the page.
     */
    private fun registerUiEvents() {
        scope.launch {
            UiManager.uiEvents.collect { event ->
                when (event) {
                    is UiEvent.ShowToast -> send("Global:ShowToast", json.encodeToJsonElement(ToastPayload.serializer(), event.payload))
                    is UiEvent.ShowModal -> send("Global:OpenModal", json.encodeToJsonElement(ModalPayload.serializer(), event.payload))
                    is UiEvent.CloseModal -> send("Global:CloseModal")
                    is UiEvent.Navigate -> send("Global:SetRoute", event.route)
                    is UiEvent.NavigateBack -> runOnUiThread {
                        if (webView.canGoBack()) webView.goBack()
                    }
                    is UiEvent.SetStore -> send("Global:SetStore", event.routing, event.payload)
                }
            }
        }
        Log.d(TAG, "UI events registered")
    }

    /**
     * Requires setupWebView to have run, since the bridge is assigned there.
     */
    override fun send(action: String, vararg args: Any?) {
        bridge.send(action, *args)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // A transparent background, no padding and consumed insets let the page fill the window
        // edge to edge.
        webView = WebView(this).apply {
            // Transparent background
            setBackgroundColor(Color.TRANSPARENT)

            // Remove padding
            setPadding(0, 0, 0, 0)
            fitsSystemWindows = false

            // Consume all window insets
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, _ ->
                WindowInsetsCompat.CONSUMED
            }

            WebView.setWebContentsDebuggingEnabled(false)
            settings.apply {
                useWideViewPort = true
                builtInZoomControls = false
                javaScriptEnabled = true
                domStorageEnabled = true
                // Fixes text scaling at 100 percent so the system font-size setting does not
                // resize page text.
                setTextZoom(100)
            }

            webViewClient = object : WebViewClientCompat() {
                // Returns null while the router is unset or for foreign URLs, letting the WebView
                // load the request normally.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
                    assetRouter?.handle(request.url)

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceErrorCompat
                ) {
                    // Logs only main-frame failures; errors for images, scripts and other
                    // subresources are ignored.
                    if (request.isForMainFrame) {
                        Log.e(TAG, "WebView loading error: ${error.errorCode} - ${error.description}")
                    }
                }
            }
        }

        // The bridge gets runOnUiThread for thread switching; its handler returns whether any
        // screen claimed the action.
        bridge = NativeBridge(
            webView,
            json,
            ::runOnUiThread
        ) { action, args ->
            screens.any { it.handle(action, args) }
        }
        bridge.attach()

        setContentView(webView)
    }

    private fun loadLauncherUi() {
        scope.launch {
            // Archive creation runs on the IO dispatcher; a null result leaves only the
            // bundled-asset route available.
            val archive = withContext(Dispatchers.IO) {
                LauncherUiArchive.create(this@HybridActivity)
            }

            if (archive == null) {
                Log.e(TAG, "Launcher UI archive unavailable, falling back to bundled assets")
            }

            // Assigned before loadUrl so that even the first page request is intercepted.
            assetRouter = LauncherAssetRouter(
                archiveHandler = archive,
                assetsHandler = WebViewAssetLoader.AssetsPathHandler(this@HybridActivity)
            )
            webView.loadUrl("https://$LAUNCHER_AUTHORITY${ARCHIVE_PREFIX}index.html")
        }
    }

    // region UI helpers

    private fun hideSystemUI() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Bars reappear briefly on a swipe from the edge and then hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Lays content under the system bars. API 30 and above lets it extend into the cutout on all
     * edges, API 28–29 only on short edges, and older versions keep the defaults.
     */
    private fun configureFullscreenWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE_NOTIFICATIONS)
        }
    }

    private class LauncherAssetRouter(
        private val archiveHandler: WebViewAssetLoader.PathHandler?,
        private val assetsHandler: WebViewAssetLoader.PathHandler
    ) {
        fun handle(url: Uri): WebResourceResponse? {
            // Only https requests to the launcher authority are handled; everything else returns
            // null and goes to the network.
            if (url.scheme != "https" || url.authority != LAUNCHER_AUTHORITY) return null
            val path = url.path ?: return null
            return when {
                // The archive prefix is checked first because it also starts with ASSETS_PREFIX.
                // If the order were reversed, archive paths would always go to bundled assets.
                archiveHandler != null && path.startsWith(ARCHIVE_PREFIX) ->
                    archiveHandler.handle(path.substring(ARCHIVE_PREFIX.length))
                path.startsWith(ASSETS_PREFIX) ->
                    assetsHandler.handle(path.substring(ASSETS_PREFIX.length))
                else -> null
            }
        }
    }

    // endregion

    companion object {
        private const val TAG = "HybridActivity"
        /**
         * Request code passed to requestPermissions for the notification prompt.
         */
        private const val PERMISSION_REQUEST_CODE_NOTIFICATIONS = 101
        /**
         * Path prefix for archive files. When no archive exists, the same path also resolves under
         * ASSETS_PREFIX to bundled assets.
         */
        private const val ARCHIVE_PREFIX = "/assets/launcher/"
        private const val ASSETS_PREFIX = "/assets/"
        /**
         * Host name used only for locally served launcher pages; the router ignores requests to
         * any other authority.
         */
        private const val LAUNCHER_AUTHORITY = "ixvitec-online.launcher"
    }
}
