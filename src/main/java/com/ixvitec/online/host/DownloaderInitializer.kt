package com.ixvitec.online.host

import android.content.Context
import android.util.Log
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.ixvitec.online.download.GameFilesIntegrity
import com.ixvitec.online.download.OkHttpDownloadClient
import com.ixvitec.online.download.database.GameFilesDatabase

/**
 * Initializes the PRDownloader library and GameFilesIntegrity manager.
 */
object DownloaderInitializer {
    private const val TAG = "DownloaderInitializer"
    private const val TIMEOUT_MS = 30_000

    /**
     * Initializes PRDownloader with OkHttp client and configures database.
     * Also initializes GameFilesIntegrity with database DAO.
     *
     * @param appContext Application context for initialization
     */
    fun initialize(appContext: Context) {
        // Connect and read timeouts are both 30,000 ms. With the database enabled, PRDownloader
        // can keep download progress for resuming.
        val config = PRDownloaderConfig.newBuilder()
            .setHttpClient(OkHttpDownloadClient())
            .setDatabaseEnabled(true)
            .setReadTimeout(TIMEOUT_MS)
            .setConnectTimeout(TIMEOUT_MS)
            .build()

        // PRDownloader must be initialized before any download starts.
        PRDownloader.initialize(appContext, config)

        // Initialize GameFilesIntegrity with database DAO
        val fileHashDao = GameFilesDatabase.getDatabase(appContext).fileHashDao()
        // GameFilesIntegrity gets its DAO only here.
        GameFilesIntegrity.initialize(appContext, fileHashDao)

        Log.d(TAG, "PRDownloader initialized")
    }
}
