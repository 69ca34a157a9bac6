package com.ixvitec.online.network

import android.content.Context
import android.util.Log

import com.ixvitec.online.core.config.ApiHostManager
import com.ixvitec.online.core.config.AppConfig

import io.sentry.okhttp.SentryOkHttpInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network module.
 *
 * Uses [com.ixvitec.online.core.config.AppConfig] for the base URL.
 */
object NetworkModule {

    private const val TAG = "NetworkModule"

    private var appContext: Context? = null
    private var _onSessionExpired: () -> Unit = {}

    /** Launcher version sent in the `X-Ixvitec-Launcher` header. */
    private val launcherHeaderValue: String
        get() = "1.8.0"

    /**
     * Initialise the module with an application [context] and a [onSessionExpired] callback.
     * Must be called before [launcherApi] is used.
     */
    fun init(context: Context, onSessionExpired: () -> Unit) {
        // The application context is stored so that this long-lived singleton never holds an
        // Activity.
        appContext = context.applicationContext
        _onSessionExpired = onSessionExpired
        Log.d(TAG, "NetworkModule initialized")
    }

    /** HTTP headers launcher'а для запросов к API. */
    fun applyLauncherHeaders(builder: Request.Builder) {
        builder
            .header("User-Agent", "IxvitecOnline/1.0")
            .header("Accept", "application/json")
            .header("X-Ixvitec-Launcher", launcherHeaderValue)
    }

    /** Общий OkHttp без Auth/Retrofit. */
    fun baseClient(): OkHttpClient = baseOkHttpClient

    /** Клиент для скачивания (см. [LauncherDns.downloadDns]). */
    fun downloadClient(): OkHttpClient = downloadOkHttpClient

    /** Клиент для скачивания с резолвом через [LauncherDns.apiDns]. */
    fun downloadDohClient(): OkHttpClient = downloadDohOkHttpClient

    /** LauncherApi без Bearer. */
    val publicApi: LauncherApi by lazy {
        val okHttp = buildOkHttp()
        buildRetrofit(okHttp).create(LauncherApi::class.java)
    }

    /** LauncherApi с Bearer и обновлением токена через [TokenInterceptor]. */
    val launcherApi: LauncherApi by lazy {
        // Reading launcherApi before init() throws here. Kotlin's lazy does not cache the failure,
        // so the next access after init() tries again.
        val ctx = checkNotNull(appContext) { "NetworkModule.init() was not called" }
        // The lambda reads _onSessionExpired when it is called, so a later init() also replaces
        // the callback for an already built client.
        val okHttp = buildOkHttp(TokenInterceptor(ctx) { _onSessionExpired() })
        buildRetrofit(okHttp).create(LauncherApi::class.java)
    }

    // ── HTTP client config ──────────────────────────────────────────────────

    private const val CONNECT_TIMEOUT = 30L
    private const val READ_TIMEOUT    = 30L
    private const val WRITE_TIMEOUT   = 30L
    /**
     * The call timeout covers the whole call, including connection retries and redirects. It is 60
     * s, while each phase has its own 30 s limit.
     */
    private const val CALL_TIMEOUT    = 60L

    /**
     * Запросы к основному host'у ([ApiHostManager.primaryHost]) перенаправляются
     * на scheme/host/port активного base URL ([ApiHostManager.activeBaseUrl]),
     * если он отличается.
     */
    private val apiHostInterceptor = Interceptor { chain ->
        val req = chain.request()
        // If the active base URL cannot be parsed, this is null and the request goes out
        // unchanged.
        val base = ApiHostManager.activeBaseUrl().toHttpUrlOrNull()
        // Only requests aimed at the primary host are rewritten, and only their scheme, host and
        // port change. Requests to any other host pass through as they are.
        if (base != null &&
            req.url.host == ApiHostManager.primaryHost() &&
            base.host != req.url.host
        ) {
            val nextUrl = req.url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .build()
            chain.proceed(req.newBuilder().url(nextUrl).build())
        } else {
            chain.proceed(req)
        }
    }

    /**
     * header() replaces existing values, so these three always override any that the caller set.
     */
    private val headersInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("User-Agent", "IxvitecOnline/1.0")
            .header("Accept", "application/json")
            .header("X-Ixvitec-Launcher", launcherHeaderValue)
            .build()
        chain.proceed(req)
    }

    /** DNS для API-запросов. */
    private val apiDns: Dns by lazy { LauncherDns.apiDns() }

    /** DNS для скачивания. */
    private val downloadDns: Dns by lazy { LauncherDns.downloadDns() }

    /** Общий клиент для API. */
    private val baseOkHttpClient: OkHttpClient by lazy { OkHttpClient.Builder()
        .dns(apiDns)
        .addInterceptor(apiHostInterceptor)
        .addInterceptor(SentryOkHttpInterceptor())
        .addInterceptor(headersInterceptor)
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    }

    /**
     * Клиент для скачивания архивов: без host-перенаправления, Sentry и
     * launcher-заголовков, только HTTP/1.1.
     */
    private val downloadOkHttpClient: OkHttpClient by lazy { OkHttpClient.Builder()
        .dns(downloadDns)
        .protocols(listOf(
            Protocol.HTTP_1_1,
        ))
        // Без callTimeout: общее время скачивания не ограничено.
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    }

    /**
     * Тот же клиент для скачивания, но с резолвом через [apiDns].
     */
    private val downloadDohOkHttpClient: OkHttpClient by lazy {
        // newBuilder keeps the HTTP/1.1-only protocol list, the timeouts and the shared connection
        // pool. Only the resolver differs.
        downloadOkHttpClient.newBuilder()
            .dns(apiDns)
            .build()
    }

    // ── Builders ────────────────────────────────────────────────────────────

    private fun buildOkHttp(
        vararg interceptors: Interceptor,
    ): OkHttpClient {
        // With no extra interceptors, publicApi gets the shared client itself.
        if (interceptors.isEmpty()) return baseOkHttpClient
        // Added interceptors run after the base ones. TokenInterceptor therefore sees the
        // rewritten host and the launcher headers, and its retries go through only the rest of the
        // chain.
        return baseOkHttpClient.newBuilder()
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
    }

    private fun buildRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(AppConfig.apiBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
