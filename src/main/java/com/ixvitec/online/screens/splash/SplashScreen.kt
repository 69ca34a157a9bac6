/*
 * Runs the launcher's startup gate. A connectivity preflight starts as soon as the screen is
 * constructed. When the web UI sends Client:Ready, the screen awaits that preflight, waits for the
 * app config, and picks a route from maintenance mode, stored tokens and the auto-login setting.
 * onSessionRestored decides between home and auth when a session can be resumed. Failures show a
 * modal with one button; choosing it replaces preflightJob with a fresh check and reruns
 * onClientReady, and every route to auth or home goes through navigateWithDelay.
 */
package com.ixvitec.online.screens.splash

import android.app.Activity
import android.content.Context
import android.util.Log
import com.ixvitec.online.HybridActivity
import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.network.ApiService
import com.ixvitec.online.network.NetworkUtils
import com.ixvitec.online.push.FcmTokenManager
import com.ixvitec.online.screens.graphics.GraphicPresetsGate
import com.ixvitec.online.support.SentryContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * onSessionRestored is a suspend callback that reports whether the stored session was resumed; it
 * is invoked only when tokens exist and auto-login is enabled.
 */
class SplashScreen(
    context: Context,
    activity: ScreenHost,
    api: ApiService,
    scope: CoroutineScope,
    json: Json,
    private val onSessionRestored: suspend () -> Boolean,
) : Screen(context, activity, api, scope, json) {

    companion object {
        private const val TAG = "SplashScreen"
        /**
         * Minimum milliseconds between Client:Ready and a route navigation, measured from the
         * startTime captured in onClientReady.
         */
        private const val MIN_SPLASH_MS = 1500L
    }

    /**
     * Started eagerly at construction so the network check overlaps UI loading; it is a var
     * because a retry swaps in a new Deferred before onClientReady awaits it again.
     */
    private var preflightJob: Deferred<Boolean> = scope.async {
        checkInternetAndPrefetch()
    }

    private suspend fun checkInternetAndPrefetch(): Boolean {
        Log.d(TAG, "Starting preflight checks...")

        // Only the connectivity result is returned. The prefetch is a side effect, started only
        // when access, stored tokens and auto-login are all true and the host is a HybridActivity.
        val hasAccess = NetworkUtils.hasValidatedInternet(context)

        if (hasAccess && TokenStorage.hasTokens(context) && SettingsStorage.isAutoLoginEnabled(context)) {
            (activity as? HybridActivity)?.authScreen?.startBackgroundPrefetch()
        }

        return hasAccess
    }

    /**
     * Only Client:Ready is consumed; returning false leaves any other action to the caller.
     */
    override fun handle(action: String, args: JsonArray): Boolean = when (action) {
        "Client:Ready" -> { onClientReady(args); true }
        else -> false
    }

    private fun onClientReady(args: JsonArray) {
        Log.d(TAG, "UI is ready")
        // Captured before the splash route is shown, so the minimum splash window also counts the
        // time spent on preflight and config waiting.
        val startTime = System.currentTimeMillis()
        UiManager.navigateTo("launcher/splash")

        scope.launch {
            // Default title, replaced only on the config-failure branch when the network is still
            // validated.
            var errorTitle = "Помилка підключення"
            val hasInternet = preflightJob.await()

            if (hasInternet) {
                val isConfigReady = AppConfig.waitForConfig()
                // A true result with a null configData is not treated as maintenance, and the flow
                // continues normally.
                if (isConfigReady) {
                    val cfg = AppConfig.configData
                    if (cfg?.maintenance == true) {
                        Log.w(TAG, "Maintenance mode is active in config")
                        // The activity is finished once the modal returns, whatever its result; if
                        // context is not an Activity, the coroutine just ends and the splash
                        // stays.
                        UiManager.showModalAndWait(ModalPayload(
                            "Технічні роботи",
                            listOf(
                                TextBlock("Наразі проводяться технічні роботи. Будь ласка, спробуйте зайти пізніше.")
                            ),
                            listOf(ModalButton(1, "primary", "Вихід"))
                        ))
                        (context as? Activity)?.finish()
                        return@launch
                    }

                    val notifications = SettingsStorage.isNotificationsEnabled(context)
                    val autologin = SettingsStorage.isAutoLoginEnabled(context)

                    // Seeds the launcher store with the current settings before any navigation;
                    // isGp is always false here.
                    val storeData = buildJsonObject {
                        put("settings", buildJsonObject {
                            put("notifications", notifications)
                            put("autoLogin", autologin)
                        })
                        put("isGp", false)
                    }
                    UiManager.setStore("launcher", storeData)
                    GraphicPresetsGate.syncRecommendation(context)

                    if (TokenStorage.hasTokens(context)) {
                        // With tokens present but auto-login off, the session is cleared and the
                        // user goes to auth instead of being signed in silently.
                        if (!SettingsStorage.isAutoLoginEnabled(context)) {
                            api.clearSession()
                            navigateWithDelay(startTime, this@SplashScreen, "launcher/auth")
                            return@launch
                        }
                        // Running the callback through async inside coroutineScope means an
                        // exception thrown by it propagates out of this launch rather than
                        // counting as a false result.
                        val success = coroutineScope {
                            async {
                                onSessionRestored()
                            }.await()
                        }

                        if (success) {
                            // The push token is synced only after a successful restore, before
                            // routing to home.
                            FcmTokenManager.syncCurrentToken(context)
                            navigateWithDelay(startTime, this@SplashScreen, "launcher/main/home")
                        } else {
                            navigateWithDelay(startTime, this@SplashScreen, "launcher/auth")
                        }
                        return@launch
                    }
                    navigateWithDelay(startTime, this@SplashScreen, "launcher/auth")
                    return@launch
                } else {
                    Log.e(TAG, "App config failed to load: ${AppConfig.loadError}")
                    // Connectivity is rechecked to tell a config failure from a dropped
                    // connection; only with validated internet is the load error reported and the
                    // launch-error title used.
                    val hasValidatedInternet = NetworkUtils.hasValidatedInternet(context)
                    if (hasValidatedInternet) {
                        AppConfig.loadError?.let { err ->
                            SentryContext.reportConfigLoadFailure(err, context)
                        }
                    }
                    errorTitle = if (hasValidatedInternet) "Помилка запуску" else errorTitle
                    val message =
                        if (hasValidatedInternet) "Не вдалося завантажити конфігурацію лаунчера. Спробуйте ще раз або повторіть пізніше."
                        else "З'єднання з інтернетом було втрачено. Перевірте підключення та спробуйте ще раз."

                    val result = UiManager.showModalAndWait(ModalPayload(
                        errorTitle,
                        listOf(TextBlock(message)),
                        listOf(ModalButton(1, "red", "Повторити"))
                    ))
                    // If the modal returns null, null.toString() yields "null", so no retry
                    // happens.
                    if (result?.buttonId.toString() == "1") {
                        preflightJob = scope.async { checkInternetAndPrefetch() }
                        // This call navigates to launcher/splash again, takes a new startTime and
                        // launches a fresh coroutine; the current one returns right after.
                        onClientReady(args)
                    }
                    return@launch
                }
            } else {
                Log.e(TAG, "No internet connection or API not responding")
                val result = UiManager.showModalAndWait(ModalPayload(
                    "Помилка підключення",
                    listOf(TextBlock("Немає з'єднання з сервером. Перевірте підключення до інтернету або спробуйте пізніше.")),
                    listOf(ModalButton(1, "red", "Повторити"))
                ))
                if (result?.buttonId.toString() == "1") {
                    // Same retry path as the config failure: a new preflight, then a full rerun of
                    // onClientReady.
                    preflightJob = scope.async { checkInternetAndPrefetch() }
                    onClientReady(args)
                }
            }
        }
    }

    // Keeps the splash visible for at least MIN_SPLASH_MS and waits until the host is resumed before navigating.
    private suspend fun navigateWithDelay(startTime: Long, screen: SplashScreen, path: String) {
        // Example: if 400 ms have elapsed, the coroutine delays 1100 ms; at 1500 ms or more, there
        // is no delay.
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed < MIN_SPLASH_MS) {
            kotlinx.coroutines.delay(MIN_SPLASH_MS - elapsed)
        }

        // If the context is not a LifecycleOwner, navigation happens right after the minimum
        // delay.
        val lifecycleOwner = screen.context as? androidx.lifecycle.LifecycleOwner
        if (lifecycleOwner == null) {
            UiManager.navigateTo(path)
            return
        }

        // Polls once per second until RESUMED, so an app sent to the background navigates within
        // about a second of coming back.
        while (!lifecycleOwner.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            kotlinx.coroutines.delay(1000)
        }

        UiManager.navigateTo(path)
    }
}
