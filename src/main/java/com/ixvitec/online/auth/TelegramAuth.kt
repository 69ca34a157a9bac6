/*
 * Gets a Telegram login or linking token: it fetches init data from the API, opens the bot link in
 * Telegram, then suspends until the user answers a confirmation modal. Control passes from the API
 * call to the main thread, where the coroutine is resumed once, by a modal button or by
 * cancellation. Confirming returns the token from the init data. Any other button, or failing to
 * open the link, returns a failure.
 */
package com.ixvitec.online.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.network.ApiService
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.resume

class TelegramAuth(private val context: Context, private val api: ApiService) {
    companion object {
        private const val TAG = "TelegramAuth"
    }

    /**
     * Telegram flow (Android):
     * - Request the Telegram init data (bot link and token).
     * - Open Telegram bot deep link.
     * - Wait for user to press "Start" (or send /start) inside the bot chat.
     * - UI shows a modal to confirm/cancel.
     * - On confirm, return the token from the init data.
     */
    suspend fun requestToken(forLink: Boolean = false, loaderMessage: String? = null): Result<String> {
        // Show a screen loader while the init request runs, if a message is given.
        val initRes = if (loaderMessage == null) {
            // With forLink true, the linking init endpoint is used. Otherwise the authorization
            // init endpoint is used.
            if (forLink) api.linkTelegramInit() else api.authTelegramInit()
        } else {
            UiManager.withScreenLoader(loaderMessage) {
                if (forLink) api.linkTelegramInit() else api.authTelegramInit()
            }
        }

        // A failed init returns that failure at once, so Telegram is never opened and no modal is
        // shown.
        val init = initRes.getOrElse { return Result.failure(it) }

        // Starting the activity and showing or closing the modal both happen on the main thread.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont: CancellableContinuation<Result<String>> ->
                var resumed = false
                // The resumed flag makes sure the continuation resumes only once and the modal is
                // closed on the first result. Later calls, such as a second button press, do
                // nothing.
                fun resume(value: Result<String>) {
                    if (resumed) return
                    resumed = true
                    UiManager.closeModal()
                    cont.resume(value)
                }

                // Launch Telegram bot via ACTION_VIEW
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(init.bot_url))
                    // NEW_TASK lets the activity start from a context that need not be an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    resume(Result.failure(Exception("Не вдалося відкрити Telegram: ${e.message}")))
                    return@suspendCancellableCoroutine
                }
                val title = if (forLink) "Прив'язка Telegram" else "Авторизація Telegram"

                UiManager.showModal(
                    ModalPayload(
                        title = title,
                        blocks = listOf(
                            TextBlock(
                                "Ви були перенаправлені в Telegram бот.\n\n" +
                                        "Натисніть «Запустити» (або відправте /start) в боті, потім підтвердіть " +
                                        (if (forLink) "прив'язку" else "авторизацію") + " тут."
                            )
                        ),
                        buttons = listOf(
                            ModalButton(id = 1, color = "primary", children = "Підтвердити"),
                            ModalButton(id = 0, color = "default", children = "Скасувати")
                        )
                    )
                ) { res ->
                    val id = res.buttonId.jsonPrimitive.content
                    // The button id is read as the JSON primitive's text. Only "1" (Confirm)
                    // yields the token, and any other id, including 0, counts as cancelled.
                    if (id == "1") {
                        resume(Result.success(init.token))
                    } else {
                        resume(Result.failure(Exception("Авторизацію скасовано")))
                    }
                }

                // Cancellation only closes the modal. It sets resumed so a later button press
                // cannot resume the cancelled continuation.
                cont.invokeOnCancellation {
                    if (!resumed) {
                        resumed = true
                        UiManager.closeModal()
                    }
                }
            }
        }
    }
}
