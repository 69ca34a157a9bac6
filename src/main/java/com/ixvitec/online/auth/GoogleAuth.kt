/*
 * Gets a raw Google ID token from Credential Manager, using a sign-in option tied to
 * AppConfig.googleWebClientId. The system UI suspends the call until the user picks an account or
 * the flow ends. Only a custom credential of the Google ID token type counts as success.
 * Cancellation by the user, a missing account and other errors each map to their own user-facing
 * failure message, while coroutine cancellation propagates.
 */
package com.ixvitec.online.auth

import android.content.Context
import android.util.Log

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.ixvitec.online.core.config.AppConfig

import kotlinx.coroutines.CancellationException

object GoogleAuth {
    private const val TAG = "GoogleAuth"

    /**
     * Request a Google ID Token via Credential Manager.
     * Returns raw ID token string.
     */
    suspend fun requestToken(context: Context): Result<String> {
        try {
            val credentialManager = CredentialManager.create(context)

            // The server client id sets the audience the issued token is meant for, so a backend
            // can verify it.
            val googleIdOption = GetSignInWithGoogleOption.Builder(
                serverClientId = AppConfig.googleWebClientId
            ).build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            // Suspends while the system account chooser is shown.
            val result = credentialManager.getCredential(context, request)
            val credential = result.credential
            // Other credential kinds fall through to the generic failure below.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                return Result.success(googleCredential.idToken)
            }
            return Result.failure(Exception("Невідома відповідь від Google"))
        } catch (e: GetCredentialCancellationException) {
            Log.d(TAG, "User cancelled Google sign-in", e)
            return Result.failure(Exception("Авторизацію скасовано"))
        } catch (e: NoCredentialException) {
            Log.e(TAG, "No Google account available on device", e)
            return Result.failure(
                Exception(
                    "Не знайдено Google-акаунт на пристрої. Додайте акаунт у налаштуваннях " +
                    "пристрою та спробуйте ще раз."
                )
            )
        } catch (e: CancellationException) {
            // A cancelled caller stops instead of getting a failure result.
            throw e
        } catch (e: Exception) {
            // Reached only for exceptions not caught above. The order matters because
            // CancellationException is an Exception subtype and would otherwise turn into a
            // failure result.
            Log.e(TAG, "getCredential failed", e)
            return Result.failure(Exception("Не вдалося авторизуватись через Google: ${e.message}"))
        }
    }
}
