/*
 * Loads the remote app config in two stages and serves values from it. Under a mutex, the CDN list
 * is fetched from an API host, falling back to hosts supplied by RemoteConfigManager, and then
 * config.json is requested from each CDN through CdnManager.tryEachCdn until one succeeds. The
 * result is cached in configData, and each failure is recorded in loadError with its stage and
 * classified failure type. The getters read configData and fall back to defaults or decoded
 * built-in values when it is null, so loadConfig must complete before they return remote values.
 */
package com.ixvitec.online.core.config

import android.util.Log

import com.ixvitec.online.core.security.StringDecoder
import com.ixvitec.online.network.NetworkModule
import com.ixvitec.online.network.models.CdnsResponse

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Response

/**
 * Holds the remotely loaded app config. The CDN list is fetched from the API
 * (falling back to other API hosts if needed), then config.json is loaded from
 * the first CDN that answers.
 */
object AppConfig {

    private const val TAG = "AppConfig"

    /**
     * Written only inside loadConfig while loadMutex is held; once non-null it is never cleared,
     * so later loadConfig calls return true without any network request.
     */
    var configData: AppConfigData? = null
        private set

    /**
     * Last load failure, or null. Cleared when a load starts and on a successful load.
     */
    @Volatile
    var loadError: ConfigLoadError? = null
        private set

    /**
     * Serializes loads so concurrent callers wait for one attempt; a caller that waited sees
     * configData already set and returns true immediately.
     */
    private val loadMutex = Mutex()

    /**
     * Always reports the primary host, not the host that answered during loading, which
     * activeBaseUrl reports.
     */
    val apiBaseUrl: String get() = ApiHostManager.primaryBaseUrl()

    /**
     * Suspend until the app config is loaded. Returns true if it is loaded (or already was).
     */
    suspend fun waitForConfig(): Boolean = loadConfig()

    /**
     * Read from CdnManager on every access, so it follows whichever CDN is active after setCdns
     * and tryEachCdn rather than a value captured at load time.
     */
    val cdnBaseUrl: String get() = CdnManager.activeBaseUrl()

    val gameFilesBaseUrl: String get() = cdnBaseUrl

    private fun getAppWebChannel(): AppWebChannelConfig? = configData?.appWeb?.release

    /** Latest available app web version, or 0 if not configured */
    val latestAppWebVersion: Int get() = getAppWebChannel()?.version ?: 0

    /** Minimum Google Play version code, or 0 if not configured */
    val gpMinVersionCode: Int get() = configData?.gpMinVersionCode ?: 0

    /** URL of the latest app web APK; throws if not configured */
    val appWebReleaseUrl: String get() = getAppWebChannel()?.apk ?: error("App web APK URL not configured")

    // ...........................................................................
    // Loading (CDN fallback)
    // ...........................................................................

    /**
     * Load app config from CDN with fallback logic.
     *
     * @return true if loaded successfully, false otherwise
     */
    suspend fun loadConfig(): Boolean = withContext(Dispatchers.IO) {
        // Every return@withLock value becomes the result of withContext, so each branch below
        // yields the Boolean that loadConfig returns.
        loadMutex.withLock {
            // Already loaded
            if (configData != null) {
                return@withLock true
            }

            // Cleared before the attempt so a retry after a failure does not expose the previous
            // error while it runs.
            loadError = null
            // Each (re)load re-evaluates which API host answers, starting from the primary.
            ApiHostManager.resetToPrimary()

            // Get CDN URLs from the API host that responds, falling back to other API hosts
            val cdnsResponse = try {
                // Returns only a successful HTTP response; when every host fails it throws
                // ApiUnavailableException carrying the last host's failure details.
                fetchCdnsWithApiFallback()
            } catch (e: ApiUnavailableException) {
                Log.e(TAG, "Failed to reach API on every host: ${e.reason}")
                return@withLock failLoad(
                    ConfigLoadError(
                        endpoint = e.url,
                        statusCode = e.statusCode,
                        errorMessage = e.reason,
                        stage = ConfigLoadStage.API_CDN_LIST,
                        failureType = e.failureType,
                        exceptionClass = e.exceptionClass,
                    )
                )
            }

            // Fetch app config from CDN base URLs with fallback logic.
            return@withLock try {
                // A successful response with a null body and one with an empty list both end here;
                // statusCode is then the success code, for example 200, with failureType
                // INVALID_RESPONSE.
                val cdns = cdnsResponse.body()?.cdns
                if (cdns.isNullOrEmpty()) {
                    Log.e(TAG, "CDN list is empty")
                    return@withLock failLoad(
                        ConfigLoadError(
                            endpoint = ApiHostManager.activeBaseUrl() + "launcher/cdns",
                            statusCode = cdnsResponse.code(),
                            errorMessage = "CDN list is empty",
                            stage = ConfigLoadStage.API_CDN_LIST,
                            failureType = ConfigFailureType.INVALID_RESPONSE,
                        )
                    )
                }

                CdnManager.setCdns(cdns)

                Log.d(TAG, "Loaded ${cdns.size} CDN(s), fetching app config with fallback")

                // The lambda turns one CDN attempt into a CdnFetchResult; the body of a Success
                // becomes configData, while failure across the CDNs surfaces as the
                // CdnUnavailableException caught below.
                configData = CdnManager.tryEachCdn { baseUrl ->
                    val url = "${baseUrl}config.json"
                    Log.d(TAG, "Fetching app config from $url")
                    try {
                        val response = NetworkModule.publicApi.getAppConfig(url)
                        val body = response.body()
                        // Example: a 200 with no body gives reason "Empty config response" and
                        // invalidResponse true, while a 404 gives reason response.message() and
                        // invalidResponse false.
                        if (!response.isSuccessful || body == null) {
                            CdnFetchResult.Failure(
                                url = url,
                                statusCode = response.code(),
                                reason = if (body == null && response.isSuccessful) "Empty config response" else response.message(),
                                failureType = ConfigFailureClassifier.classify(
                                    statusCode = response.code(),
                                    throwable = null,
                                    invalidResponse = body == null && response.isSuccessful,
                                ),
                            )
                        } else {
                            CdnFetchResult.Success(body)
                        }
                    } catch (e: CancellationException) {
                        // A cancelled load stops here instead of trying the next CDN.
                        throw e
                    } catch (e: Exception) {
                        // Converting the exception into a Failure, instead of letting it escape,
                        // lets tryEachCdn move on to the next CDN.
                        CdnFetchResult.Failure(
                            url = url,
                            statusCode = null,
                            reason = e.message ?: e.javaClass.simpleName,
                            failureType = ConfigFailureClassifier.classify(
                                statusCode = null,
                                throwable = e,
                                invalidResponse = false,
                            ),
                            exceptionClass = ConfigFailureClassifier.rootExceptionClass(e),
                        )
                    }
                }

                Log.d(TAG, "Successfully loaded app config from ${CdnManager.activeBaseUrl()}")
                loadError = null
                true
            } catch (e: CdnUnavailableException) {
                Log.e(TAG, "Failed to load app config from all CDNs: ${e.reason}")
                failLoad(
                    ConfigLoadError(
                        endpoint = e.url,
                        statusCode = e.statusCode,
                        errorMessage = e.reason,
                        stage = ConfigLoadStage.CDN_CONFIG,
                        failureType = e.failureType,
                        exceptionClass = e.exceptionClass,
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown before the generic handler so that a cancelled load is not recorded as
                // a load failure.
                throw e
            } catch (e: Exception) {
                // Any other exception is recorded against the active API host's CDN-list endpoint
                // with stage API_CDN_LIST, with its type classified from the throwable.
                Log.e(TAG, "Error loading app config", e)
                failLoad(
                    ConfigLoadError(
                        endpoint = ApiHostManager.activeBaseUrl() + "launcher/cdns",
                        statusCode = null,
                        errorMessage = e.message ?: e.javaClass.simpleName,
                        stage = ConfigLoadStage.API_CDN_LIST,
                        failureType = ConfigFailureClassifier.classify(
                            statusCode = null,
                            throwable = e,
                            invalidResponse = false,
                        ),
                        exceptionClass = ConfigFailureClassifier.rootExceptionClass(e),
                    )
                )
            }
        }
    }

    /**
     * Lets each failure branch store the error and produce false in a single expression.
     */
    private fun failLoad(error: ConfigLoadError): Boolean {
        loadError = error
        return false
    }

    /**
     * Fetch the CDN list from the active API host. On failure, the fallback API hosts are
     * loaded once from [RemoteConfigManager] and tried in turn. Throws
     * [ApiUnavailableException] when no host answers.
     */
    private suspend fun fetchCdnsWithApiFallback(): Response<CdnsResponse> {
        // Ensures RemoteConfigManager is queried for fallback hosts at most once per call, however
        // many hosts are then tried.
        var fallbackApplied = false
        // These last* values describe only the most recent host's failure; each attempt overwrites
        // them, and they go into the exception when no host is left.
        var lastStatusCode: Int? = null
        var lastFailureType: ConfigFailureType = ConfigFailureType.UNKNOWN
        var lastExceptionClass: String? = null
        var lastReason = "unreachable"

        while (true) {
            val base = ApiHostManager.activeBaseUrl()
            Log.d(TAG, "Fetching CDN URLs from API [$base]")
            // Stays null when the call throws, which separates an unreachable host from one that
            // answered with an error status.
            var response: Response<CdnsResponse>? = null
            try {
                response = NetworkModule.publicApi.getCdns()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastFailureType = ConfigFailureClassifier.classify(
                    statusCode = null,
                    throwable = e,
                    invalidResponse = false,
                )
                lastStatusCode = null
                lastExceptionClass = ConfigFailureClassifier.rootExceptionClass(e)
                lastReason = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "API host unreachable [$base]: $lastReason")
            }

            // A non-success response, for example a 503, falls through to the error bookkeeping
            // and then to the next host.
            if (response != null && response.isSuccessful) {
                return response
            }
            if (response != null) {
                lastStatusCode = response.code()
                // A blank status message is replaced with a readable one, so a 503 with no message
                // gives "HTTP 503".
                lastReason = response.message().ifBlank { "HTTP ${response.code()}" }
                lastFailureType = ConfigFailureClassifier.classify(
                    statusCode = response.code(),
                    throwable = null,
                    invalidResponse = false,
                )
                lastExceptionClass = null
                Log.w(TAG, "API host returned ${response.code()} [$base]")
            }

            if (!fallbackApplied) {
                fallbackApplied = true
                // Fallbacks are installed only after the first failure, so the primary host is
                // tried on its own before any remote lookup.
                ApiHostManager.setFallbacks(RemoteConfigManager.fetchFallbackApiHosts())
            }
            // advancePast(base) moves past the host just tried; false means no host remains. The
            // loop therefore ends only by returning a success or by throwing.
            if (!ApiHostManager.advancePast(base)) {
                throw ApiUnavailableException(
                    url = base + "launcher/cdns",
                    statusCode = lastStatusCode,
                    reason = lastReason,
                    failureType = lastFailureType,
                    exceptionClass = lastExceptionClass,
                )
            }
        }
    }

    /**
     * Uses the key from the loaded config when it is present, and otherwise decodes the built-in
     * value on every access.
     */
    val sentryDsn: String
        get() = configData?.keys?.sentry ?: StringDecoder.decode("=QjN0ADOwQjM4QjN5ATM1QzLvlmL5JHduV2cuUGZuQ3cldmbp5SMwQDO1UTOxgDN2kDMxUDNvBkZxMjY0ATOmVWMjBzNjRjM0gTOiRWN5kTM3UWMllTO58yL6MHc0RHa")

    /**
     * Same precedence as sentryDsn: the configured value first, then the decoded built-in value.
     */
    val googleWebClientId: String
        get() = configData?.keys?.googleWebClientId
            ?: StringDecoder.decode("==QbvNmL05WZ052bjJXZzVXZsd2bvdmLzBHch5SNiZHOsF3YyVDMzJXYiJHZihWa2I2N3IzaqBDaphmct1SO3QTOxcTMwEzM5ATM")

    /**
     * Until configData is loaded, or when the legal section is absent, the built-in default URL is
     * returned.
     */
    val termsUrl: String
        get() = configData?.legal?.termsUrl ?: "https://app.example/terms-of-use"

    val privacyUrl: String
        get() = configData?.legal?.privacyUrl ?: "https://app.example/privacy-policy"

    /**
     * Falls back to the built-in site address when the config omits siteUrl.
     */
    val siteUrl: String
        get() = configData?.siteUrl ?: "https://app.example"

    /**
     * This value and the ones below never consult configData; each access decodes the value again.
     */
    val conduit: String
        get() = StringDecoder.decode("2VGZ")

    val launcherDeviceSecret: String
        get() = StringDecoder.decode("==wbJNkaL9VTNdGe6NVQSR0Y0M1amNWWnZjYR9malV0T01mav1WYtN3NQ9UT")

    val airbridgeAppName: String
        get() = StringDecoder.decode("=UmbpxmbvFmYyVmd")

    val airbridgeToken: String
        get() = StringDecoder.decode("=czNxATMyIzM3kzNwkDZiljN1cDNlhzMzQWYilTZllDO")

    /**
     * A plain literal, returned unchanged and not passed through StringDecoder.
     */
    val tikTokAppId: String
        get() = "YOUR_TIKTOK_APP_ID"

    val tikTokAccessToken: String
        get() = StringDecoder.decode("")
}
