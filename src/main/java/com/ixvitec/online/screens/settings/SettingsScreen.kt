package com.ixvitec.online.screens.settings

import android.content.Context
import android.util.Log
import com.ixvitec.online.auth.DiscordAuth
import com.ixvitec.online.auth.GoogleAuth
import com.ixvitec.online.auth.TelegramAuth
import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.download.GameFilesUtils
import com.ixvitec.online.network.ApiService
import com.ixvitec.online.push.FcmTokenManager
import com.ixvitec.online.store.LauncherStoreUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Handles user interactions on the Settings tab:
 * - Toggle switches: notifications, autologin
 * - Buttons: delete account, check game files, clean game cache
 * - Linking of social login methods
 */
@Suppress("TooManyFunctions")
class SettingsScreen(
    context: Context,
    activity: ScreenHost,
    api: ApiService,
    scope: CoroutineScope,
    json: Json
) : Screen(context, activity, api, scope, json) {

    /** Whether a link flow is already in progress to prevent double-clicks. */
    private var isLinkInProgress = false

    /** Whether the delete account flow is already in progress. */
    private var isAccountDeletionInProgress = false

    /**
     * Reads current SettingsStorage toggle states and pushes them
     * into the UiManager "launcher" store.
     */
    private fun updateSettingsStore() {
        val notificationsState = SettingsStorage.isNotificationsEnabled(context)
        val autologinState = SettingsStorage.isAutoLoginEnabled(context)

        val settingsStore = buildJsonObject {
            put("notifications", notificationsState)
            put("autoLogin", autologinState)
        }

        // The pushed store looks like {"settings":{"notifications":true,"autoLogin":false}}.
        val store = buildJsonObject {
            put("settings", settingsStore)
        }



        UiManager.setStore("launcher", store)
    }

    // ================================================================== //
    //  ACTION DISPATCH
    // ================================================================== //

    override fun handle(action: String, args: JsonArray): Boolean {
        // All three actions return true even when their arguments are invalid, since the handlers
        // report that themselves. Returning false leaves the action unhandled by this screen.
        return when (action) {
            "Settings:ToggleSwitch" -> {
                handleToggleSwitch(args)
                true
            }

            "Settings:ButtonClick" -> {
                handleButtonClick(args)
                true
            }

            "Settings:Link" -> {
                handleLink(args)
                true
            }

            else -> false
        }
    }

    // ================================================================== //
    //  ACTION HANDLERS
    // ================================================================== //

    /**
     * `Settings:ToggleSwitch` -- toggle a boolean setting.
     *
     * On notification toggle:
     * - ON:  syncs the current FCM token
     * - OFF: unregisters the current installation
     */
    private fun handleToggleSwitch(args: JsonArray) {
        val switchId = args.getOrNull(0)?.jsonPrimitive?.contentOrNull
        if (switchId == null) {
            Log.e(TAG, "[Settings:ToggleSwitch] Missing or invalid switchId argument")
            showError("Сталася помилка, не вдалось зберегти налаштування!")
            return
        }

        Log.d(TAG, "[Settings:ToggleSwitch] Toggle $switchId")

        if (switchId == "notification") {
            val currentNotifications = SettingsStorage.isNotificationsEnabled(context)
            SettingsStorage.setNotificationsEnabled(context, !currentNotifications)
            // The store is refreshed before any FCM work, so the switch reflects the stored value
            // even if that work fails.
            updateSettingsStore()

            // currentNotifications holds the value before the toggle, so false here means
            // notifications were just switched on. In both branches the stored setting and the UI
            // store change first; a failed unregister is only logged and the switch stays off.
            if (!currentNotifications) {
                FcmTokenManager.syncCurrentToken(context)
                return
            }

            scope.launch {
                FcmTokenManager.unregisterCurrentInstallation(context).onFailure {
                    Log.w(TAG, "Failed to unregister FCM token", it)
                }
            }

            return
        }

        // Any switchId other than "notification" or "autologin" is ignored.
        if (switchId == "autologin") {
            val next = !SettingsStorage.isAutoLoginEnabled(context)
            SettingsStorage.setAutoLoginEnabled(context, next)
            updateSettingsStore()
        }
    }

    /**
     * `Settings:ButtonClick` -- handle a button press.
     *
     * Button IDs:
     * - `deleteaccount` -- show confirmation modal, then call removeUser API
     * - `checkfiles` -- start file verification, redirect to home, show toast
     * - `cleancache` -- confirm and clear game files
     */
    private fun handleButtonClick(args: JsonArray) {
        val buttonId = args.getOrNull(0)?.jsonPrimitive?.contentOrNull
            ?: run {
                Log.e(TAG, "[Settings:ButtonClick] Missing or invalid buttonId argument")
                showError("Сталася помилка, не вдалось виконати дію!")
                return
            }

        Log.d(TAG, "[Settings:ButtonClick] Click $buttonId")

        // Unknown button IDs are ignored without a log line or toast.
        when (buttonId) {
            "deleteaccount" -> handleDeleteAccount()
            "checkfiles" -> handleCheckFiles()
            "cleancache" -> handleCleanCache()
        }
    }

    /** Starts full game file verification and returns to the home screen. */
    private fun handleCheckFiles() {
        Log.d(TAG, "[Settings:ButtonClick] Starting file verification...")

        // Verification is started and not awaited, so navigation and the toast follow at once.
        GameFilesUtils.startFullVerification(context)

        // Redirect to home screen and show a toast
        UiManager.navigateTo("launcher/main/home")
        UiManager.showToast("Перевірка цілісності файлів гри запущена!", "success")

    }

    /** Asks for confirmation and clears the game files. */
    private fun handleCleanCache() {
        Log.d(TAG, "[Settings:ButtonClick] Showing confirmation modal for cleaning cache...")
        // The confirmation modal is shown inside confirmAndClearGameFiles. Launching it lets
        // handle() return before the user answers.
        scope.launch { GameFilesUtils.confirmAndClearGameFiles(context) }
    }

    /**
     * Handles account deletion: shows a confirmation modal,
     * and if confirmed, calls the removeUser API endpoint.
     */
    private fun handleDeleteAccount() {
        Log.d(TAG, "[Settings:ButtonClick] Showing confirmation modal for deleting account...")
        scope.launch {
            // Show confirmation modal with confirm and cancel buttons
            val modalDelete = UiManager.showModalAndWait(
                ModalPayload(
                    title = "Видалення акаунту",
                    blocks = listOf(
                        TextBlock(value = "Ви впевнені, що хочете видалити акаунт? Цю дію неможливо скасувати."),
                    ),
                    buttons = listOf(
                        ModalButton(1, "red", "Так, видалити"), // Confirm style
                        ModalButton(0, "default", "Скасувати")  // Cancel style
                    )
                )
            )

            // Only proceed if the user confirmed (button id 1)
            val confirm = modalDelete?.buttonId?.toString()?.trim('"')
            if (confirm != "1") {
                Log.d(TAG, "Account deletion cancelled by user")
                return@launch
            }

            // This check runs only after the modal is confirmed, so repeated taps can open more
            // than one modal. A confirmation that arrives while a removeUser request is still
            // running is dropped.
            if (isAccountDeletionInProgress) return@launch
            isAccountDeletionInProgress = true
            Log.d(TAG, "User confirmed account deletion, sending API request...")

            try {
                // API call to delete the user account
                UiManager.withScreenLoader("Видалення акаунту...") {
                    api.removeUser().fold(
                        onSuccess = {
                            Log.d(TAG, "Account deleted successfully")

                            api.clearSession()
                            GameFilesUtils.cancelVerification(context)

                            // Redirect to authentication screen
                            UiManager.navigateTo("launcher/auth")
                        },
                        onFailure = { e ->
                            Log.e(TAG, "Account deletion failed", e)
                            UiManager.showToast(
                                e.message ?: "Не вдалось видалити акаунт. Спробуйте ще раз.",
                                "error"
                            )
                        }
                    )
                }
            } finally {
                // This runs in finally so the flag clears on success, failure or coroutine
                // cancellation. Otherwise the delete button would stay dead for the life of this
                // screen.
                isAccountDeletionInProgress = false
            }
        }
    }

    private suspend fun refreshLinkedSocials() {
        // On failure the linkedSocials store is left as it was.
        api.getConnectedMethods().onSuccess { connectedMethods ->
            val linkedSocials = buildList {
                // The list order is always google, discord, telegram, whichever method was just
                // linked.
                if (connectedMethods.google) {
                    add("google")
                }
                if (connectedMethods.discord) {
                    add("discord")
                }
                if (connectedMethods.telegram) {
                    add("telegram")
                }
            }
            send(
                "Global:SetStore",
                "launcher",
                json.encodeToJsonElement(
                    LauncherStoreUpdate(
                        linkedSocials = linkedSocials
                    )
                )
            )
        }.onFailure { error ->
            Log.e(TAG, "Failed to refresh linked socials", error)
        }
    }

    // ================================================================== //
    //  LINK HANDLERS
    // ================================================================== //

    /**
     * `Settings:Link` -- handle linking a social method.
     *
     * Arguments: `(method: string)`
     * - method: "telegram" | "google" | "discord"
     *
     * Checks that the method is not linked yet, then calls the appropriate
     * auth flow and the link API.
     */
    private fun handleLink(args: JsonArray) {
        val method = args.getOrNull(0)?.jsonPrimitive?.contentOrNull
        if (method == null) {
            Log.e(TAG, "[Settings:Link] Missing or invalid method argument")
            showError("Сталася помилка, обрано невідомий спосіб прив'язки!")
            return
        }

        // --- Link flow ---
        Log.d(TAG, "[Settings:Link] Linking $method...")

        // The flag is set before launch, outside the coroutine, so a second tap that arrives
        // before the coroutine starts is still rejected.
        if (isLinkInProgress) return
        isLinkInProgress = true

        scope.launch {
            try {
                val connectedMethods =
                    UiManager.withScreenLoader(CHECK_LINK_LOADING_TEXT) { api.getConnectedMethods() }
                        .getOrElse { e ->
                            Log.e(TAG, "Failed to check connected methods", e)
                            showError("Не вдалось перевірити стан акаунту.")
                            // The lambda is inline, so this exits the whole coroutine. The finally
                            // block below still clears isLinkInProgress, as it does for every
                            // early return@launch.
                            return@launch
                        }

                // An unrecognised method counts as not linked, so it falls through to the error
                // branch of the second when.
                val isLinked = when (method) {
                    "telegram" -> connectedMethods.telegram
                    "google" -> connectedMethods.google
                    "discord" -> connectedMethods.discord
                    else -> false
                }
                if (isLinked) {
                    UiManager.showToast("Цей спосіб вже прив'язано до вашого акаунту!", "error")
                    return@launch
                }

                when (method) {
                    "telegram" -> linkTelegram()
                    "google" -> linkGoogle()
                    "discord" -> linkDiscord()
                    else -> showError("Сталася помилка, обрано невідомий спосіб прив'язки!")
                }
            } finally {
                isLinkInProgress = false
            }
        }
    }

    /** Google Sign-In -> API linkGoogle. */
    internal suspend fun linkGoogle() {
        // No loader is shown while the token is requested. A failure shows its message and returns
        // before the link call.
        val token = GoogleAuth.requestToken(context).getOrElse { e ->
            showError(e.message)
            return
        }

        UiManager.withScreenLoader(LINK_LOADING_TEXT) {
            api.linkGoogle(token)
                .onFailure { e -> showError(e.message) }
                .onSuccess { onLinkSuccess() }
        }
    }

    /** Telegram check -> API linkTelegramCheck. */
    internal suspend fun linkTelegram() {
        val token = TelegramAuth(context, api)
            .requestToken(true, TELEGRAM_INIT_LOADING_TEXT)
            .getOrElse { e ->
                showError(e.message)
                return
            }

        UiManager.withScreenLoader(LINK_LOADING_TEXT) {
            api.linkTelegramCheck(token)
                .onFailure { e -> showError(e.message) }
                .onSuccess { onLinkSuccess() }
        }
    }

    /** Discord OAuth -> API authDiscordInit -> open browser -> await result. */
    internal suspend fun linkDiscord() {
        // 1. Get auth URL from backend
        val discordAuthorizeResponse = UiManager.withScreenLoader(DISCORD_INIT_LOADING_TEXT) {
            api.authDiscordInit()
        }.getOrElse { e ->
            showError(e.message)
            return
        }

        // 2. Open in browser
        DiscordAuth.openBrowser(context, discordAuthorizeResponse.authorize_url).getOrElse { e ->
            showError(e.message)
            return
        }

        // 3. Wait for the redirect callback
        DiscordAuth.awaitResult().getOrElse { e ->
            showError(e.message)
            return
        }

        // No link API call follows the Discord callback; the awaited value is checked only for
        // failure. The loader covers just the store refresh and the toast.
        UiManager.withScreenLoader(LINK_LOADING_TEXT) { onLinkSuccess() }
    }

    /** Refreshes the linked socials store and shows a success toast. */
    internal suspend fun onLinkSuccess() {
        Log.d(TAG, "Link success")
        refreshLinkedSocials()
        // This toast shows even when the refresh fails, because refreshLinkedSocials only logs its
        // errors.
        UiManager.showToast("Акаунт успішно прив'язано!", "success")
    }

    /** Logs the error and shows it as an error toast. */
    internal fun showError(message: String?) {
        Log.e(TAG, "Link error: $message")
        // A null message falls back to the generic link error text.
        UiManager.showToast(message ?: "Помилка прив'язки. Спробуйте ще раз.", "error")
    }

    companion object {
        private const val TAG = "SettingsScreen"
        private const val LINK_LOADING_TEXT = "Прив'язка акаунту..."
        private const val CHECK_LINK_LOADING_TEXT = "Перевірка способів прив'язки..."
        private const val TELEGRAM_INIT_LOADING_TEXT = "Підготовка прив'язки Telegram..."
        private const val DISCORD_INIT_LOADING_TEXT = "Підготовка прив'язки Discord..."
    }
}
