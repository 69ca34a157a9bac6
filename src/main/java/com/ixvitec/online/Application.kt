package com.ixvitec.online

import com.ixvitec.online.core.analytics.AirbridgeTracker
import com.ixvitec.online.core.analytics.TikTokTracker
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.util.GpuInfoUtils
import com.ixvitec.online.network.NetworkModule
import com.ixvitec.online.push.FcmTokenManager
import com.ixvitec.online.push.PushNotificationChannels
import com.ixvitec.online.referral.GpReferralManager
import com.ixvitec.online.support.ExitReasonReporter
import com.ixvitec.online.support.LogcatRecorder
import com.ixvitec.online.support.SentryContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Application : android.app.Application() {

    /**
     * Called when the app is creating.
     * Connects the singleton instances of additional services.
     */
    override fun onCreate() {
        super.onCreate()
        AirbridgeTracker.initialize(this)
        TikTokTracker.initialize(this)
        LogcatRecorder.start(this)
        // Добавляем инициализацию сетевого модуля при старте приложения
        NetworkModule.init(this) {
        }

        GpReferralManager.initialize(this)

        // Создаём каналы уведомлений
        PushNotificationChannels.ensureCreated(this)

        FcmTokenManager.syncCurrentToken(this)

        // Инициализируем Sentry с DSN, который сейчас есть в AppConfig
        SentryContext.init(this, "unknown", AppConfig.sentryDsn)
        ExitReasonReporter.reportLastExits(this)

        // Стягиваем свежие флаги в фоновом потоке.
        // После загрузки применяем результат в Sentry вместе с именем GPU.
        CoroutineScope(Dispatchers.IO).launch {
            AppConfig.loadConfig()
            val gpu = try {
                GpuInfoUtils.getGlRenderer()
            } catch (e: Exception) {
                "Unknown (Error)"
            }

            // Возвращаемся в главный поток, чтобы дёрнуть Sentry, с уже актуальным DSN
            withContext(Dispatchers.Main) {
                SentryContext.applyRemoteConfig(
                    this@Application,
                    gpu,
                    AppConfig.sentryDsn,
                )
            }
        }
    }

    /**
     * Called when the system wants to free up memory.
     *
     * @param level - The level of memory cleanup requested by the system.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }
}
