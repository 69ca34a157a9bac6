/*
 * Stores the access, refresh and game tokens plus an account id in an EncryptedSharedPreferences
 * file, protected by an AES256-GCM master key from the Android Keystore. The encrypted preferences
 * object is built on first use and then reused for the rest of the process. Reads return "" or -1
 * for missing values. saveTokens skips empty or negative inputs, so a partial update keeps the old
 * values. clearTokens removes all four keys in one edit.
 */
package com.ixvitec.online.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Хранилище JWT access / refresh токенов через EncryptedSharedPreferences.
 * Использует Android Keystore для защиты мастер-ключа (AES256-GCM).
 */
object TokenStorage {

    private const val PREFS_NAME = "ixvitec_auth_encrypted"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_ACCOUNT_ID = "account_id"
    private const val KEY_GAME_TOKEN = "game_token"

    @Volatile
    private var encryptedPrefs: SharedPreferences? = null

    /**
     * Uses double-checked locking: the volatile field is read without a lock on the fast path and
     * checked again inside synchronized, so only one thread creates the preferences. The
     * applicationContext is passed on, so the cached object holds no Activity.
     */
    private fun prefs(context: Context): SharedPreferences {
        encryptedPrefs?.let { return it }
        synchronized(this) {
            encryptedPrefs?.let { return it }
            val created = createEncryptedPrefs(context.applicationContext)
            encryptedPrefs = created
            return created
        }
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun getAccessToken(context: Context): String =
        prefs(context).getString(KEY_ACCESS_TOKEN, "") ?: ""

    fun getRefreshToken(context: Context): String =
        prefs(context).getString(KEY_REFRESH_TOKEN, "") ?: ""

    fun getAccountId(context: Context): Int =
        prefs(context).getInt(KEY_ACCOUNT_ID, -1)

    fun saveTokens(
        context: Context,
        accessToken: String,
        refreshToken: String,
        accountId: Int = -1,
    ) {
        // For example, saveTokens(ctx, "newAccess", "") writes only the access token and leaves
        // the stored refresh token and account id as they were.
        prefs(context).edit()
            .apply {
                if (accessToken.isNotEmpty()) putString(KEY_ACCESS_TOKEN, accessToken)
                if (refreshToken.isNotEmpty()) putString(KEY_REFRESH_TOKEN, refreshToken)
                if (accountId >= 0) putInt(KEY_ACCOUNT_ID, accountId)
            }
            .apply()
    }

    fun clearTokens(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_GAME_TOKEN)
            .apply()
    }

    /**
     * Both tokens must be present, so an access token alone returns false.
     */
    fun hasTokens(context: Context): Boolean =
        getAccessToken(context).isNotEmpty() && getRefreshToken(context).isNotEmpty()

    /** Игровой токен, хранится рядом с access / refresh токенами. */
    fun getGameToken(context: Context): String =
        prefs(context).getString(KEY_GAME_TOKEN, "") ?: ""

    fun saveGameToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_GAME_TOKEN, token).apply()
    }
}
