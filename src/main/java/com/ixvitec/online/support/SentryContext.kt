/*
 * Wraps the Sentry SDK for the app. Both init and applyRemoteConfig lead into configure, which
 * records the DSN, starts the SDK with fixed options and a filtering before-send callback, then
 * sets the scope tags and restores the stored account. Most later setters write a scope tag and
 * also copy the same value into the user's data map through mergeUserData, so each value shows up
 * both as a tag and on the user. The report methods turn startup-config, CDN, native and graphics
 * findings into error events, breadcrumbs or counter metrics. The volatile fields and the atomic
 * flag hold state shared by every caller in the process.
 */
package com.ixvitec.online.support

import android.app.Application
import android.content.Context

import com.ixvitec.online.core.config.ConfigLoadError
import com.ixvitec.online.core.config.ConfigLoadStage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.network.NetworkUtils

import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.IDebugImagesLoader
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.metrics.SentryMetricsParameters
import io.sentry.protocol.User

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Central place for Sentry configuration and scope state.
 */
object SentryContext {

    /**
     * DSN last passed to configure. applyRemoteConfig compares against it to choose between a full
     * SDK restart and a tag refresh. It is null until the first configure, so before then any
     * remote DSN restarts the SDK.
     */
    @Volatile
    private var currentDsn: String? = null

    /**
     * Captured from the options inside the init callback. It stays null until configure has run,
     * which makes onNativeLibrariesLoaded do nothing before then.
     */
    @Volatile
    private var debugImagesLoader: IDebugImagesLoader? = null

    /**
     * Route last seen by onLauncherRouteChanged, used to drop repeats and to build the "from → to"
     * breadcrumb. It is updated even while Sentry is disabled.
     */
    @Volatile
    private var lastLauncherRoute: String? = null

    /**
     * Flipped once by compareAndSet in reportGraphicsCapabilities, so only the first enabled call
     * in the process sends the metric, even with concurrent callers. It is never reset.
     */
    private val graphicsCapabilitiesReported = AtomicBoolean(false)

    /**
     * Sets up the SDK without any check; unlike applyRemoteConfig, it does not close an SDK that
     * is already running.
     */
    fun init(application: Application, gpuName: String, dsn: String) {
        configure(application, dsn, gpuName)
    }

    fun applyRemoteConfig(application: Application, gpuName: String, remoteDsn: String) {
        // Only a DSN that differs from currentDsn restarts the SDK, and a running SDK is closed
        // first. An equal DSN only refreshes the GPU tag through updateDeviceTags, which ignores a
        // blank name.
        if (remoteDsn != currentDsn) {
            if (Sentry.isEnabled()) {
                Sentry.close()
            }
            configure(application, remoteDsn, gpuName)
        } else {
            updateDeviceTags(gpuName)
        }
    }

    private fun configure(application: Application, dsn: String, gpuName: String) {
        // Recorded before the SDK starts, so a later applyRemoteConfig with this same value will
        // not restart it.
        currentDsn = dsn
        SentryAndroid.init(application) { options: SentryAndroidOptions ->
            options.dsn = dsn
            configureForOpenBeta(options)
            options.beforeSend = createBeforeSendCallback()
            // Runs inside the options callback, where this code reads the loader from the options.
            debugImagesLoader = options.debugImagesLoader
        }
        // Tags and account are applied after init, so each restart through applyRemoteConfig
        // applies them again.
        applyScopeTags(gpuName)
        syncAccountFromStorage(application)
    }

    /**
     * Tags every event with the GPU and build information.
     */
    private fun applyScopeTags(gpuName: String) {
        Sentry.configureScope { scope ->
            scope.setTag("gpu", gpuName)
            scope.setTag("build_type", "release")
            scope.setTag("app_version", "1.8.0-web")
            scope.setTag("launcher_version", "1.8.0")
            // Only gpu is copied into user data; the build and version tags stay tags only.
            SentryContext.mergeUserData(scope, mapOf("gpu" to gpuName))
        }
    }

    /**
     * Adds the native ABI tag.
     */
    @JvmStatic
    fun setNativeAbi(abi: String) {
        // Returns with nothing stored when the SDK is off or the ABI is blank, so a call made
        // before init is lost.
        if (!Sentry.isEnabled() || abi.isBlank()) return
        Sentry.configureScope { scope ->
            scope.setTag("abi", abi)
            SentryContext.mergeUserData(scope, mapOf("abi" to abi))
        }
    }

    fun updateDeviceTags(gpuName: String) {
        if (!Sentry.isEnabled() || gpuName.isBlank()) return
        Sentry.configureScope { scope ->
            scope.setTag("gpu", gpuName)
            SentryContext.mergeUserData(scope, mapOf("gpu" to gpuName))
        }
    }

    fun onNativeLibrariesLoaded() {
        // Does nothing before configure has captured a loader; otherwise it clears the images
        // cached by that loader.
        debugImagesLoader?.clearDebugImages()
    }

    /**
     * Reports OpenGL ES/ASTC graphics capabilities once per process.
     */
    @JvmStatic
    fun reportGraphicsCapabilities(
        astcSupported: Boolean,
        astcDetection: String,
        glRenderer: String?,
        glVendor: String?,
        glVersion: String?
    ) {
        // The SDK check comes first, so a call made while the SDK is disabled does not use up the
        // once-only flag, and a later call after init can still report.
        if (!Sentry.isEnabled() || !SentryContext.graphicsCapabilitiesReported.compareAndSet(false, true)) return
        Sentry.configureScope { scope ->
            scope.setTag("astc_supported", astcSupported.toString())
        }
        // The map always holds the three astc/api keys plus up to three GL keys, and blank or null
        // GL strings are left out. For example, glVendor " " with renderer and version set gives
        // five keys.
        val attributes = buildMap<String, Any> {
            put("astc.supported", astcSupported)
            put("astc.detection", astcDetection)
            put("graphics.api", "opengl_es")
            glRenderer?.takeIf { it.isNotBlank() }?.let { put("gl.renderer", it) }
            glVendor?.takeIf { it.isNotBlank() }?.let { put("gl.vendor", it) }
            glVersion?.takeIf { it.isNotBlank() }?.let { put("gl.version", it) }
        }
        // Counts one occurrence per process with these attributes, while the astc_supported tag
        // above stays on every later event.
        Sentry.metrics().count(
            SentryContext.GRAPHICS_CAPABILITIES_METRIC,
            1.0,
            null,
            SentryMetricsParameters.create(attributes)
        )
    }

    fun syncAccountFromStorage(context: Context) {
        val accountId = TokenStorage.getAccountId(context)
        // Negative stored ids are skipped, leaving any existing user on the scope untouched.
        if (accountId >= 0) {
            setAccountId(accountId)
        }
    }

    fun setAccountId(accountId: Int) {
        if (accountId < 0) return
        Sentry.configureScope { scope: IScope ->
            val user = scope.user ?: User()
            user.id = accountId.toString()
            scope.user = user
            scope.setTag("account_id", accountId.toString())
            SentryContext.mergeUserData(scope, mapOf("account_id" to accountId.toString()))
        }
    }

    fun setCharacter(characterId: Int, nickname: String) {
        // Needs both a positive id and a non-blank nickname, otherwise neither tag changes. For
        // example, (0, "name") leaves any earlier character tags in place.
        if (characterId <= 0 || nickname.isBlank()) return
        applyCharacterTags(characterId, nickname)
    }

    fun setCharacterNickname(nickname: String) {
        // Changes only the nickname, and character_id keeps its earlier value.
        if (nickname.isBlank()) return
        Sentry.configureScope { scope: IScope ->
            scope.setTag("character_nickname", nickname)
            SentryContext.mergeUserData(scope, mapOf("character_nickname" to nickname))
        }
    }

    private fun applyCharacterTags(characterId: Int, nickname: String) {
        Sentry.configureScope { scope: IScope ->
            scope.setTag("character_id", characterId.toString())
            scope.setTag("character_nickname", nickname)
            SentryContext.mergeUserData(
                scope,
                mapOf(
                    "character_id" to characterId.toString(),
                    "character_nickname" to nickname
                )
            )
        }
    }

    fun clearUserIdentity() {
        // Drops the user object and the three identity tags. Other tags such as gpu, abi and
        // launcher_screen stay on the scope.
        Sentry.configureScope { scope: IScope ->
            scope.user = null
            scope.removeTag("account_id")
            scope.removeTag("character_id")
            scope.removeTag("character_nickname")
            SentryContext.removeUserDataKeys(
                scope,
                listOf("account_id", "character_id", "character_nickname")
            )
        }
    }

    /**
     * Reports a startup config failure as an error-level event.
     *
     * While the device has no validated internet connection only a breadcrumb is recorded.
     */
    fun reportConfigLoadFailure(error: ConfigLoadError, context: Context) {
        if (!NetworkUtils.hasValidatedInternet(context)) {
            Sentry.addBreadcrumb(
                Breadcrumb().apply {
                    category = "startup"
                    level = SentryLevel.INFO
                    message = "Config load skipped from issues: device offline"
                    // Stage and failure type are sent as lowercased enum names, the same form the
                    // online event uses for its tags.
                    setData("stage", error.stage.name.lowercase())
                    setData("failure_type", error.failureType.name.lowercase())
                }
            )
            return
        }

        // A malformed endpoint yields null instead of throwing, so the host tag falls back to
        // "unknown" and the path to an empty string.
        val endpointUri = runCatching { URI(error.endpoint) }.getOrNull()
        // This when has no else branch and covers every ConfigLoadStage value, so a new stage
        // needs its own message here before the code compiles.
        val message = when (error.stage) {
            ConfigLoadStage.API_CDN_LIST -> "Launcher startup failed: API unavailable"
            ConfigLoadStage.CDN_CONFIG -> "Launcher startup failed: CDN config unavailable"
        }

        Sentry.captureMessage(message, SentryLevel.ERROR) { scope ->
            scope.level = SentryLevel.ERROR
            scope.setTag("red_flag", true.toString())
            scope.setTag("issue_type", "startup_config_failure")
            scope.setTag("startup_stage", error.stage.name.lowercase())
            scope.setTag("failure_type", error.failureType.name.lowercase())
            // A missing status code or host becomes the literal "unknown", so these tags are
            // always present; a missing error message is replaced by a fixed text.
            scope.setTag("status_code", error.statusCode?.toString() ?: "unknown")
            scope.setTag("endpoint_host", endpointUri?.host ?: "unknown")
            scope.setExtra("endpoint", error.endpoint)
            scope.setExtra("endpoint_path", endpointUri?.path.orEmpty())
            scope.setExtra("error_message", error.errorMessage ?: "API did not load")
            error.exceptionClass?.let { scope.setExtra("exception_class", it) }
        }
    }

    fun reportCdnFallback(failedBaseUrl: String, fallbackBaseUrl: String, fallbackIndex: Int) {
        if (!Sentry.isEnabled()) return
        // Only hosts are kept, not full URLs. A URL that cannot be parsed, or one without a scheme
        // such as a bare host name (which parses with a null host), becomes "unknown".
        val failedHost = runCatching { URI(failedBaseUrl).host }.getOrNull() ?: "unknown"
        val fallbackHost = runCatching { URI(fallbackBaseUrl).host }.getOrNull() ?: "unknown"
        Sentry.addBreadcrumb(
            Breadcrumb().apply {
                category = "cdn"
                type = "http"
                level = SentryLevel.WARNING
                message = "CDN fallback activated"
                setData("failed_host", failedHost)
                setData("fallback_host", fallbackHost)
                setData("fallback_index", fallbackIndex)
            }
        )
        // The same three values go into the breadcrumb, which only travels with a later event, and
        // into a counter metric that is sent on its own.
        Sentry.metrics().count(
            "launcher.cdn.fallback",
            1.0,
            null,
            SentryMetricsParameters.create(
                mapOf(
                    "failed_host" to failedHost,
                    "fallback_host" to fallbackHost,
                    "fallback_index" to fallbackIndex
                )
            )
        )
    }

    fun reportCdnExhausted(endpoint: String, reason: String) {
        // Unlike reportCdnFallback, there is no enabled check here; the host is reduced the same
        // way before the capture call.
        val host = runCatching { URI(endpoint).host }.getOrNull() ?: "unknown"
        Sentry.captureMessage("All CDN endpoints exhausted", SentryLevel.ERROR) { scope ->
            scope.setTag("issue_type", "cdn_exhausted")
            scope.setTag("endpoint_host", host)
            scope.setExtra("endpoint", endpoint)
            scope.setExtra("error_message", reason)
        }
    }

    @JvmStatic
    fun reportNativeError(message: String, lastNativeLogs: String? = null) {
        // Blank messages are dropped, and native logs are attached only when they are not blank.
        if (message.isBlank()) return
        Sentry.captureMessage(message, SentryLevel.ERROR) { scope ->
            scope.level = SentryLevel.ERROR
            scope.setTag("source", "native")
            if (!lastNativeLogs.isNullOrBlank()) {
                scope.setExtra("last_native_logs", lastNativeLogs)
            }
        }
    }

    /**
     * Applies the open-beta Sentry options.
     *
     * Tracing, profiling and Session Replay are disabled; session tracking, metrics and native
     * crash capture are enabled.
     */
    private fun configureForOpenBeta(options: SentryAndroidOptions) {
        options.environment = "production"
        options.release = "1.8.0-web+180"
        // Keeps a random half of error events; this sampling is separate from the before-send
        // filter.
        options.sampleRate = 0.5
        // Lets the SDK attach its default personal data alongside the account and character values
        // set on the scope.
        options.setSendDefaultPii(true)
        options.isEnableAutoSessionTracking = true
        options.isEnableUserInteractionTracing = false
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false

        // Keep distributed transactions/profiling disabled.
        options.tracesSampleRate = 0.0
        options.profileSessionSampleRate = 0.0
        options.isStartProfilerOnAppStart = false
        // Session Replay stays off for both idle and error-initiated sessions.
        options.sessionReplay.sessionSampleRate = 0.0
        options.sessionReplay.onErrorSampleRate = 0.0
        // Structured SDK logs are disabled.
        options.logs.isEnabled = false

        // Metrics ingestion stays enabled.
        options.metrics.isEnabled = true
        // Native crash capture: tombstones and the NDK integration.
        options.isTombstoneEnabled = true
        options.isEnableNdk = true
        // Limits the breadcrumb buffer, so older navigation, CDN and startup breadcrumbs are
        // dropped once there are more than 50.
        options.maxBreadcrumbs = 50
    }

    private fun createBeforeSendCallback(): SentryOptions.BeforeSendCallback {
        return SentryOptions.BeforeSendCallback { event, _ ->
            if (event.level == SentryLevel.DEBUG) return@BeforeSendCallback null
            val throwable = event.throwable
            if (throwable is CancellationException) return@BeforeSendCallback null
            if (throwable is UnknownHostException ||
                throwable is SocketTimeoutException ||
                throwable is ConnectException
            ) return@BeforeSendCallback null
            event
        }
    }

    /** Merges the entries into the data map of the scope's user, creating the user if needed. */
    private fun mergeUserData(scope: IScope, entries: Map<String, String>) {
        val user = scope.user ?: User()
        // Works on a copy made by toMutableMap and then sets it back on the user. New entries
        // overwrite existing keys with the same name.
        val data = user.getData()?.toMutableMap() ?: mutableMapOf()
        data.putAll(entries)
        user.setData(data)
        scope.user = user
    }

    private fun removeUserDataKeys(scope: IScope, keys: Collection<String>) {
        // Returns without change when there is no user or no data map. A map left empty after
        // removal is stored as null.
        val user = scope.user ?: return
        val data = user.getData()?.toMutableMap() ?: return
        keys.forEach(data::remove)
        user.setData(data.takeIf { it.isNotEmpty() })
        scope.user = user
    }

    private const val GRAPHICS_CAPABILITIES_METRIC = "game.graphics.capabilities"

    fun onLauncherRouteChanged(route: String) {
        // Blank or repeated routes return before any state changes. The first route has no
        // previous one, so its breadcrumb message is just the route and "from" is empty; "home"
        // followed by "settings" gives "home → settings".
        if (route.isBlank() || lastLauncherRoute == route) return
        val previous = lastLauncherRoute
        lastLauncherRoute = route
        if (!Sentry.isEnabled()) return
        Sentry.configureScope { scope ->
            scope.setTag("launcher_screen", route)
            SentryContext.mergeUserData(scope, mapOf("launcher_screen" to route))
        }
        Sentry.addBreadcrumb(
            Breadcrumb().apply {
                category = "navigation"
                type = "navigation"
                level = SentryLevel.INFO
                message = if (previous == null) route else "$previous → $route"
                setData("from", previous.orEmpty())
                setData("to", route)
            }
        )
    }
}
