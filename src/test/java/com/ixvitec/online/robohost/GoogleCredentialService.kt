package com.ixvitec.online.robohost

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's credential service with its Google account, which can't be had here: it answers
 * with a Google ID token credential carrying the token the run supplies, or "no credential".
 */
@Implements(CredentialManager::class, minSdk = 34)
class GoogleCredentialService {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val token = idToken
        executor.execute {
            if (token == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId("player@example.test").setIdToken(token).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The ID token of the device's Google account, as the run sets it; null when it has none. */
        @Volatile
        var idToken: String? = null
    }
}
