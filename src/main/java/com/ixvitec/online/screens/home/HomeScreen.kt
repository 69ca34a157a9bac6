/*
 * Handles the launcher home screen's UI actions: choosing, creating and deleting characters, the
 * play button, graphics preset choice and outbound links. Actions arrive through handle and are
 * dispatched by name, and unmatched names return false. Play passes several gates: a selected
 * character, no launch already running, and a one-time preset screen. It then either waits for the
 * running download/verification to end or runs a pre-launch integrity check that re-downloads up
 * to three times. Both paths end in launchGame, which logs in, stores the game token and starts
 * the game activity. The flags isLaunchInProgress and isCharacterMutationInProgress stop repeat
 * clicks from starting parallel work, and init subscribes to the download-state and route flows.
 */
package com.ixvitec.online.screens.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.ixvitec.game.core.Samp
import com.ixvitec.game.ui.pause_menu.SettingsUtil
import com.ixvitec.online.core.analytics.AnalyticsManager
import com.ixvitec.online.core.bridge.Screen
import com.ixvitec.online.core.bridge.ScreenHost
import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.storage.SettingsStorage
import com.ixvitec.online.core.storage.TokenStorage
import com.ixvitec.online.download.DownloadServiceState
import com.ixvitec.online.download.DownloadStateManager
import com.ixvitec.online.download.GameFilesIntegrity
import com.ixvitec.online.download.GameFilesUtils
import com.ixvitec.online.download.LaunchIntegrityResult
import com.ixvitec.online.network.ApiService
import com.ixvitec.online.screens.graphics.GraphicPresets
import com.ixvitec.online.screens.graphics.GraphicPresetsGate
import com.ixvitec.online.store.toUiCharacters
import com.ixvitec.online.support.SentryContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HomeScreen(
    context: Context,
    activity: ScreenHost,
    api: ApiService,
    scope: CoroutineScope,
    json: Json
) : Screen(context, activity, api, scope, json) {

    companion object {
        private const val TAG = "HomeScreen"
        /**
         * Number of download-then-recheck cycles allowed. The counter is incremented before the
         * comparison, so the initial check plus three downloads can run. If the fourth pass still
         * needs files, the count becomes 4 > 3 and the launch gives up.
         */
        private const val MAX_DOWNLOAD_ROUNDS = 3
        /**
         * Shown in the screen loader while the game login request runs.
         */
        private const val GAME_LOGIN_LOADING_TEXT = "Вхід у гру…"
    }

    /**
     * Set only by handleSelectCharacter. It stays null until the UI sends a valid selection, and
     * play is refused while it is null.
     */
    private var selectedCharacter: SelectedCharacter? = null
    /**
     * Lets only one create or delete request run at a time. It is cleared in the finally block of
     * the launched coroutine, so a failed request does not leave it stuck.
     */
    private var isCharacterMutationInProgress = false

    @Volatile
    private var isLaunchInProgress = false
    /**
     * True while the preset screen was opened by the play button rather than by the user. It tells
     * handleGraphicPresetSelect to continue the launch instead of navigating back.
     */
    internal var isPresetGateForLaunch = false

    /**
     * Each collector runs in scope until that scope is cancelled.
     */
    init {
        scope.launch {
            DownloadStateManager.downloadState.collect(DownloadStateCollector(this@HomeScreen))
        }
        scope.launch { UiManager.currentRoute.collect(PresetGateCollector(this@HomeScreen)) }
        scope.launch {
            // Refreshes the character list whenever the route flow emits the home route, for
            // example when the user returns from the character creator.
            UiManager.currentRoute.collect { route ->
                if (route == "launcher/main/home") {
                    fetchAndUpdateCharacters()
                }
            }
        }
    }

    /**
     * Returns true for every action it consumes. Both the home and the creator create-actions go
     * to the same handler.
     */
    override fun handle(action: String, args: JsonArray): Boolean = when (action) {
        "Home:SelectCharacter" -> { handleSelectCharacter(args); true }
        "Home:ClickPlay" -> { handlePlayButton(args); true }
        "Home:ClickDonate" -> { handleDonateClick(); true }
        "Home:ClickSocialButton" -> { handleSocialButton(args); true }
        "Home:CreateCharacter",
        "CharacterCreator:Create" -> { handleCreateCharacter(args); true }
        "Home:DeleteCharacter" -> { handleDeleteCharacter(args); true }
        "GraphicPresets:Select" -> { handleGraphicPresetSelect(args); true }
        else -> false
    }

    /**
     * args[0] is the preset key. An unknown or missing key shows an error toast and stores
     * nothing.
     */
    private fun handleGraphicPresetSelect(args: JsonArray) {
        val key = args.getOrNull(0)?.jsonPrimitive?.contentOrNull
        val preset = GraphicPresets.forKey(key)
        if (preset == null) {
            Log.e(TAG, "[GraphicPresets:Select] Unknown preset: $key")
            UiManager.showToast("Невідомий пресет графіки!", "error")
            return
        }

        // Marking the preset as shown here means the next handlePlayButton call skips the preset
        // gate.
        SettingsUtil.applyGraphicPreset(context, preset)
        SettingsStorage.setGraphicPresetShown(context, true)
        SettingsStorage.setSelectedGraphicPreset(context, key!!)
        // Publishes the chosen key to the "launcher" store so the UI can show the current
        // selection.
        UiManager.setStore("launcher", buildJsonObject {
            put("selectedGraphic", key)
        })
        Log.d(TAG, "[GraphicPresets:Select] Applied '$key' preset")

        // The flag is cleared before re-entering handlePlayButton. The gate check there now passes
        // because of the store write above, so the launch continues instead of looping back to the
        // presets.
        if (isPresetGateForLaunch) {
            // The presets were shown as a gate before the first launch; continue launching.
            isPresetGateForLaunch = false
            handlePlayButton()
        } else {
            UiManager.showToast("Налаштування графіки збережено!", "success")
            UiManager.navigateBack()
        }
    }

    /**
     * args is never read. The method is called from the UI, from handleGraphicPresetSelect and
     * from handleDownloadState on Completed.
     */
    private fun handlePlayButton(args: JsonArray? = null) {
        if (selectedCharacter == null) {
            Log.e(TAG, "[Home:ClickPlay] No selected character")
            UiManager.showToast("Оберіть або створіть персонажа перед грою!", "error")
            return
        }
        // Checked before the preset gate, so a second click during a launch does nothing at all.
        if (isLaunchInProgress) {
            Log.d(TAG, "[Home:ClickPlay] Ignored — launch already in progress")
            return
        }

        // Graphic presets are shown once, before the first launch.
        if (!SettingsStorage.isGraphicPresetShown(context)) {
            Log.d(TAG, "[Home:ClickPlay] Showing graphic presets before first launch")
            isPresetGateForLaunch = true
            GraphicPresetsGate.syncRecommendation(context)
            UiManager.navigateTo(GraphicPresetsGate.ROUTE)
            return
        }

        // While the service is Verifying or Downloading, the launch waits for that run instead of
        // starting a second check. An Error state blocks the launch with a toast and leaves the
        // flag false. Idle, Completed and Cancelled go through the full integrity check. The flag
        // is set before scope.launch, so a click right after this one is ignored.
        when (DownloadStateManager.downloadState.value) {
            is DownloadServiceState.Verifying,
            is DownloadServiceState.Downloading -> {
                isLaunchInProgress = true
                scope.launch { launchAfterBackgroundWork() }
            }
            is DownloadServiceState.Error -> {
                UiManager.showToast(
                    "Не вдалося перевірити файли гри. Відкрийте налаштування або спробуйте пізніше.",
                    "error"
                )
            }
            else -> {
                isLaunchInProgress = true
                scope.launch { launchGameWithIntegrityCheck() }
            }
        }
    }

    /**
     * Waits for the running service to end. Idle and Completed both lead to launchGame, while
     * Error and Cancelled return to home. first() stops the collection at the first terminal
     * state.
     */
    private suspend fun launchAfterBackgroundWork() {
        try {
            val terminal = DownloadStateManager.downloadState
                .onEach { handleAfterBackgroundDownloadState(it) }
                .first { state ->
                    state is DownloadServiceState.Idle ||
                        state is DownloadServiceState.Completed ||
                        state is DownloadServiceState.Error ||
                        state is DownloadServiceState.Cancelled
                }

            when (terminal) {
                is DownloadServiceState.Error -> {
                    UiManager.showToast(
                        terminal.message.ifBlank {
                            "Не вдалося перевірити файли гри. Спробуйте ще раз."
                        },
                        "error"
                    )
                    UiManager.hideProgress()
                    UiManager.navigateTo("launcher/main/home")
                }
                is DownloadServiceState.Cancelled -> {
                    UiManager.hideProgress()
                    UiManager.navigateTo("launcher/main/home")
                }
                else -> {
                    Log.d(TAG, "Background verification finished, launching game")
                    launchGame()
                }
            }
        } finally {
            // Runs on every exit, including exceptions and coroutine cancellation, so play works
            // again afterwards.
            isLaunchInProgress = false
        }
    }

    /**
     * Wraps the internal check so that every return path, and any exception, clears the launch
     * flag.
     */
    private suspend fun launchGameWithIntegrityCheck() {
        try {
            launchGameWithIntegrityCheckInternal()
        } finally {
            isLaunchInProgress = false
        }
    }

    private suspend fun launchGameWithIntegrityCheckInternal() {
        // Always false, so the "files changed" toast always shows. The value is also passed to the
        // first progress callback.
        val silent = false
        var downloadRounds = 0

        // Initial pre-launch check. Its result drives the first pass of the loop below.
        var launchCheck = GameFilesIntegrity.verifyBeforeLaunch { progress, message ->
            reportIntegrityResultProgress(silent, progress, message)
        }

        // Each pass handles one check result. The loop leaves only by return: on Ok, a check
        // Error, too many rounds, or a Cancelled or Error result from the service.
        while (true) {
            // The file count is used only in the warning log.
            val missingFilesCount = when (launchCheck) {
                is LaunchIntegrityResult.Ok -> {
                    // All files present — launch immediately, no background service needed
                    UiManager.hideProgress()
                    launchGame()
                    return
                }
                is LaunchIntegrityResult.NeedsDownload -> launchCheck.files.size
                is LaunchIntegrityResult.Error -> {
                    UiManager.showToast(launchCheck.message, "error")
                    UiManager.hideProgress()
                    UiManager.navigateTo("launcher/main/home")
                    return
                }
            }

            // Counts the downloads started so far. Example: three downloads whose rechecks all
            // return NeedsDownload lead to a fourth pass where downloadRounds is 4, so the launch
            // gives up before a fourth download.
            downloadRounds++
            if (downloadRounds > MAX_DOWNLOAD_ROUNDS) {
                Log.e(TAG, "Files still invalid after $MAX_DOWNLOAD_ROUNDS download rounds, giving up")
                UiManager.showToast(
                    "Не вдалося оновити файли гри. Спробуйте пізніше або очистіть файли гри в налаштуваннях.",
                    "error"
                )
                UiManager.hideProgress()
                UiManager.navigateTo("launcher/main/home")
                return
            }

            Log.w(TAG, "Pre-launch check failed: $missingFilesCount files need download")
            if (!silent) {
                UiManager.showToast("Файли гри змінено. Завантаження...", "info")
            }

            // Start the download+verify service. A terminal state left by an earlier run is set
            // back to Idle first, so the wait below ends only on this run's result.
            DownloadStateManager.setIdle()
            GameFilesUtils.startVerification(context)

            // Idle is not a terminal state here because setIdle was just called. The wait ends
            // only on Completed, Error or Cancelled.
            val terminal = DownloadStateManager.downloadState
                .onEach { handleIntegrityDownloadState(it) }
                .first { state ->
                    state is DownloadServiceState.Completed ||
                        state is DownloadServiceState.Error ||
                        state is DownloadServiceState.Cancelled
                }

            if (terminal is DownloadServiceState.Cancelled) {
                UiManager.hideProgress()
                UiManager.navigateTo("launcher/main/home")
                return
            }

            if (terminal is DownloadServiceState.Error) {
                UiManager.showToast(
                    terminal.message.ifBlank {
                        "Не вдалося завантажити файли гри. Спробуйте ще раз."
                    },
                    "error"
                )
                UiManager.hideProgress()
                UiManager.navigateTo("launcher/main/home")
                return
            }

            // Re-checks the files after the service completes, and the result feeds the next loop
            // pass. This check reports progress through a different callback from the first check.
            launchCheck = GameFilesIntegrity.verifyBeforeLaunch { progress, message ->
                reportIntegrityLaunchProgress(progress, message)
            }
        }
    }

    /**
     * Reacts only to Downloading states. It navigates to the preload route only when that route is
     * not already showing, so repeated progress updates do not navigate again.
     */
    internal fun navigateToPreloadOnDownload(state: DownloadServiceState) {
        if (state !is DownloadServiceState.Downloading) return
        if (UiManager.currentRoute.value != "launcher/preload") {
            UiManager.navigateTo("launcher/preload")
        }
    }

    /**
     * Sends progress to whichever screen is visible: preload if that is the current route,
     * otherwise the home card.
     */
    internal fun reportLaunchProgress(message: String, progress: Int) {
        if (UiManager.currentRoute.value == "launcher/preload") {
            UiManager.updatePreloadProgress(message, "", progress)
        } else {
            UiManager.updateHomeProgress(message, progress)
        }
    }

    private suspend fun launchGame() {
        // Read again here because the selection can change or be cleared while the download or
        // check is awaited.
        val character = selectedCharacter
        if (character == null) {
            Log.w(TAG, "launchGame: no selected character (deselected mid-launch)")
            UiManager.showToast("Оберіть персонажа перед грою!", "error")
            UiManager.navigateTo("launcher/main/home")
            return
        }

        // Tags error reports with the character that is actually being launched.
        SentryContext.setCharacter(character.id, character.nickname)

        // The login runs under a screen loader, and its result is handled through
        // onSuccess/onFailure.
        UiManager.withScreenLoader(GAME_LOGIN_LOADING_TEXT) { api.gameLogin(character.id) }
            .onSuccess { response ->
                if (response.jwtToken.isNotEmpty()) {
                    TokenStorage.saveGameToken(context, response.jwtToken)
                    Log.d(TAG, "Game login token saved successfully")
                } else {
                    Log.w(TAG, "Game login succeeded but token is empty!")
                }

                AnalyticsManager.logStartGame(context)

                // Requires the screen's context to be an Activity. The extras carry the character
                // and its server endpoints to the game activity.
                val activity = context as Activity
                val intent = Intent(activity, Samp::class.java).apply {
                    putExtra("characterId", character.id)
                    putExtra("nickName", character.nickname)
                    putExtra("serverIp", character.serverIp)
                    putExtra("serverPort", character.serverPort)
                    putExtra("wsPort", character.wsPort)
                    putExtra("wsHost", character.wsHost)
                }
                activity.startActivity(intent)
                // Ends the launcher activity once the game activity has been started.
                activity.finish()
            }
            .onFailure { exception ->
                Log.e(TAG, "Game login failed", exception)
                UiManager.showToast(
                    exception.message ?: "Помилка входу, спробуйте ще раз!",
                    "error"
                )
                // The launch flag is not touched here; the caller's finally block clears it.
                UiManager.navigateTo("launcher/main/home")
            }
    }

    private fun handleCreateCharacter(args: JsonArray) {
        // args[0] is decoded as CreateCharacterArgs. A missing argument makes !! throw, and that
        // throw, like a decode failure, is caught by runCatching. Either case shows a toast and
        // returns.
        val payload = runCatching { json.decodeFromJsonElement<CreateCharacterArgs>(args.getOrNull(0)!!) }
            .onFailure {
                Log.e(TAG, "[CharacterCreator:Create] Failed to parse args", it)
                UiManager.showToast(
                    "Не вдалося створити персонажа: невірні параметри!",
                    "error"
                )
            }
            .getOrNull() ?: return

        // A gender value that toSex cannot map stops creation with its own toast.
        val sex = payload.toSex()
            ?: run {
                Log.e(TAG, "[CharacterCreator:Create] Unknown gender: ${payload.gender}")
                UiManager.showToast(
                    "Не вдалося створити персонажа: невірна стать!",
                    "error"
                )
                return
            }

        Log.d(TAG, "Creating character...")
        // A request that arrives while another create or delete is running is dropped without any
        // message.
        if (isCharacterMutationInProgress) return
        isCharacterMutationInProgress = true
        scope.launch {
            try {
                UiManager.withScreenLoader("Створення персонажа...") {
                    createCharacter(payload, sex)
                }
            } finally {
                isCharacterMutationInProgress = false
            }
        }
    }

    /**
     * Expects args[0] = server id and args[1] = character id, both as numbers. A missing or
     * non-numeric value shows a toast and sends no request.
     */
    private fun handleDeleteCharacter(args: JsonArray) {
        val serverId = args.getOrNull(0)?.jsonPrimitive?.intOrNull
        val characterId = args.getOrNull(1)?.jsonPrimitive?.intOrNull

        if (serverId == null || characterId == null) {
            Log.e(TAG, "[Home:DeleteCharacter] Missing args: serverId=$serverId, characterId=$characterId")
            UiManager.showToast(
                "Не вдалося видалити персонажа: невірні параметри!",
                "error"
            )
            return
        }

        Log.d(TAG, "Deleting character...")
        if (isCharacterMutationInProgress) return
        isCharacterMutationInProgress = true
        scope.launch {
            try {
                UiManager.withScreenLoader("Видалення персонажа...") {
                    deleteCharacter(serverId, characterId)
                }
            } finally {
                isCharacterMutationInProgress = false
            }
        }
    }

    /**
     * Runs on every visit to the home route, not only after creation. Null play times count as 0;
     * for example, characters with 3600 and null give a total of 3600 seconds.
     */
    internal suspend fun fetchAndUpdateCharacters() {
        api.getCharacters()
            .onSuccess { characters ->
                val uiCharacters = characters.toUiCharacters()
                val totalPlayedSeconds = uiCharacters.sumOf { it.playedTimeS ?: 0 }
                AnalyticsManager.checkPlaytimeMilestones(context, totalPlayedSeconds)
                // Pushes the converted list to the UI store under launcher/setCharacters.
                send("Global:SetStore", "launcher/setCharacters", json.encodeToJsonElement(uiCharacters))
            }
            .onFailure { throwable ->
                Log.e(TAG, "Failed to refresh characters after creation", throwable)
                UiManager.showToast(
                    "Не вдалося оновити список персонажів. Спробуйте перезайти в лаунчер.",
                    "error"
                )
            }
    }

    /**
     * Opens the configured site URL in a viewer app. Any exception from startActivity is logged
     * and otherwise ignored.
     */
    private fun handleDonateClick() {
        val siteUrl = AppConfig.siteUrl
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl)))
        } catch (exception: Exception) {
            Log.e(TAG, "[Home:ClickDonate] Failed to open site url: $siteUrl", exception)
        }
    }

    private fun handleSocialButton(args: JsonArray) {
        // A missing or non-string type argument is logged and ignored.
        val socialType = args.getOrNull(0)?.jsonPrimitive?.contentOrNull ?: run {
            Log.e(TAG, "[Home:ClickSocialButton] Failed to parse social type")
            return
        }
        // Only telegram, discord and youtube are recognised. A URL is null when the config, its
        // socials section or that entry is absent.
        val url = when (socialType) {
            "telegram" -> AppConfig.configData?.socials?.telegram
            "discord" -> AppConfig.configData?.socials?.discord
            "youtube" -> AppConfig.configData?.socials?.youtube
            else -> null
        }

        if (url != null) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (exception: Exception) {
                Log.e(TAG, "[Home:ClickSocialButton] Failed to open url: $url", exception)
            }
        } else if (socialType in listOf("youtube", "discord", "telegram")) {
            Log.e(TAG, "[Home:ClickSocialButton] URL for $socialType not found in config")
        }
    }

    /**
     * Expects the args in this order: id, nickname, server IP, server port, then the optional
     * WebSocket port and host.
     */
    private fun handleSelectCharacter(args: JsonArray) {
        val characterId = args.getOrNull(0)?.jsonPrimitive?.intOrNull
        val nickname = args.getOrNull(1)?.jsonPrimitive?.contentOrNull
        val serverIp = args.getOrNull(2)?.jsonPrimitive?.contentOrNull
        val serverPort = args.getOrNull(3)?.jsonPrimitive?.intOrNull
        // An absent WebSocket port becomes 0 and an absent host becomes an empty string. Only the
        // first four values are required.
        val wsPort = args.getOrNull(4)?.jsonPrimitive?.intOrNull ?: 0
        val wsHost = args.getOrNull(5)?.jsonPrimitive?.contentOrNull ?: ""

        // When a required value is missing, the previous selection is kept unchanged.
        if (characterId == null || nickname == null || serverIp == null || serverPort == null) {
            Log.e(TAG, "[Home:SelectCharacter] Failed to parse args")
            return
        }

        selectedCharacter = SelectedCharacter(
            id = characterId,
            nickname = nickname,
            serverIp = serverIp,
            serverPort = serverPort,
            wsPort = wsPort,
            wsHost = wsHost
        )
        SentryContext.setCharacter(characterId, nickname)
    }

    /**
     * Single source of truth for responding to [DownloadStateManager.downloadState].
     * Drives preload progress (while not on the home route) and home card state.
     */
    internal fun handleDownloadState(state: DownloadServiceState) {
        // Computed once, so every branch below judges the route as it was on entry.
        val onHome = UiManager.currentRoute.value == "launcher/main/home"
        val isDownloading = state is DownloadServiceState.Downloading
        // Updated for every state, so the flag turns off as soon as the service leaves
        // Downloading.
        UiManager.setDownloadingFiles(isDownloading)

        when (state) {
            is DownloadServiceState.Idle -> Unit
            is DownloadServiceState.Verifying -> {
                if (onHome) {
                    UiManager.updateHomeProgress(state.message, state.progress)
                } else {
                    UiManager.updatePreloadProgress(state.message, "", state.progress)
                }
            }
            is DownloadServiceState.Downloading -> {
                if (onHome) {
                    UiManager.updateHomeProgress(state.additionalMessage, state.progress)
                } else {
                    UiManager.updatePreloadProgress(state.mainMessage, state.additionalMessage, state.progress)
                }
            }
            is DownloadServiceState.Completed -> {
                Log.d(TAG, "Files ready")
                when {
                    // Files finishing on the preload route with no launch running start the play
                    // flow. That flow may still stop at the preset gate or at the no-character
                    // check.
                    UiManager.currentRoute.value == "launcher/preload" && !isLaunchInProgress -> {
                        handlePlayButton()
                    }
                    onHome -> {
                        UiManager.updateHomeProgress("Гра готова до запуску!", 100)
                        // Shows the ready message at 100%, then hides the progress after 2
                        // seconds.
                        scope.launch {
                            delay(2_000)
                            UiManager.hideProgress()
                        }
                    }
                }
            }
            is DownloadServiceState.Error -> {
                // Errors show a toast and hide progress on every route.
                Log.e(TAG, "Service error: ${state.message}")
                UiManager.showToast(state.message, "error")
                UiManager.hideProgress()
            }
            is DownloadServiceState.Cancelled -> {
                // A cancellation hides progress only when the home route is showing.
                if (onHome) {
                    UiManager.hideProgress()
                }
            }
        }
    }
}
