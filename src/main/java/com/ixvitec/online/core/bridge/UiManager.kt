/*
 * Turns app-level calls into UiEvent values on one shared event flow, and tracks the current route
 * and modal answers. Progress, download and screen-loader updates all become SetStore events that
 * carry JSON patches for a routing key. A counter-keyed map stacks overlapping screen loaders, so
 * the store shows the newest loader still open. Modal answers come in through
 * dispatchModalResponse, which feeds both the queued, suspending showModalAndWait and the single
 * callback set by showModal.
 */
package com.ixvitec.online.core.bridge

import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.ModalResponse
import com.ixvitec.online.support.SentryContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Global UI state/event manager.
 * One-off events (toasts and the like) go through a SharedFlow without replay.
 */
object UiManager {
    /**
     * There is no replay, so an event emitted while nothing collects is lost. While collectors
     * exist, up to ten unread events are buffered; after that, tryEmit returns false and the event
     * is dropped.
     */
    private val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 10)
    val uiEvents: SharedFlow<UiEvent> = _uiEvents.asSharedFlow()

    private var nextScreenLoaderId = 0L
    /**
     * Maps each active loader id to its message in insertion order, so the last entry is always
     * the newest loader still open.
     */
    private val activeScreenLoaders = linkedMapOf<Long, String?>()
    private val screenLoaderLock = Any()

    private val _currentRoute = MutableStateFlow<String?>(null)
    val currentRoute: StateFlow<String?> = _currentRoute.asStateFlow()

    internal val _modalResponses = MutableSharedFlow<ModalResponse>(extraBufferCapacity = 10)
    val modalResponses: SharedFlow<ModalResponse> = _modalResponses.asSharedFlow()
    private val modalMutex = Mutex()
    private var activeModalListener: ((ModalResponse) -> Unit)? = null

    /**
     * Holds the last isDownloadingFiles value sent, so repeated calls with the same flag emit
     * nothing.
     */
    @Volatile
    private var lastDownloadingFilesSent: Boolean = false

    private const val MIN_LOADING_PROGRESS = 1

    /**
     * Called only while screenLoaderLock is held. It sends screenLoader as null once no loader
     * remains; otherwise it sends an object whose text key exists only for a non-null message.
     */
    private fun updateScreenLoaderStore(message: String?) {
        setStore(
            routing = "global",
            payload = buildJsonObject {
                if (activeScreenLoaders.isEmpty()) {
                    put("screenLoader", JsonNull)
                } else {
                    putJsonObject("screenLoader") {
                        message?.let { put("text", it) }
                    }
                }
            },
        )
    }

    fun hideProgress() {
        setStore(
            routing = "launcher",
            payload = buildJsonObject {
                // Clears both launcher progress entries in one patch.
                put("homeLoading", JsonNull)
                put("preloadLoading", JsonNull)
            },
        )
    }

    fun setDownloadingFiles(isDownloading: Boolean) {
        if (lastDownloadingFilesSent == isDownloading) return
        lastDownloadingFilesSent = isDownloading
        setStore(
            routing = "launcher",
            payload = buildJsonObject {
                put("isDownloadingFiles", isDownloading)
            },
        )
    }

    fun updateHomeProgress(message: String, progress: Int) {
        setStore(
            routing = "launcher",
            payload = buildJsonObject {
                putJsonObject("homeLoading") {
                    put("message", message)
                    // Values below 1 are raised to 1: for example, 0 or -5 are sent as 1, while 40
                    // stays 40.
                    put("progress", progress.coerceAtLeast(MIN_LOADING_PROGRESS))
                }
            },
        )
    }

    fun updatePreloadProgress(
        mainMessage: String,
        additionalMessage: String,
        progress: Int,
    ) {
        setStore(
            routing = "launcher",
            payload = buildJsonObject {
                putJsonObject("preloadLoading") {
                    put("mainMessage", mainMessage)
                    put("additionalMessage", additionalMessage)
                    put("progress", progress.coerceAtLeast(MIN_LOADING_PROGRESS))
                }
            },
        )
    }

    fun showToast(message: String, type: String = "info") {
        _uiEvents.tryEmit(UiEvent.ShowToast(ToastPayload(message, type)))
    }

    fun setCurrentRoute(route: String) {
        // A repeated route is ignored, so the Sentry context only sees real changes.
        if (_currentRoute.value == route) return
        _currentRoute.value = route
        SentryContext.onLauncherRouteChanged(route)
    }

    fun navigateTo(route: String) {
        _uiEvents.tryEmit(UiEvent.Navigate(route))
    }

    fun navigateBack() {
        _uiEvents.tryEmit(UiEvent.NavigateBack)
    }

    fun setStore(routing: String, payload: JsonElement) {
        _uiEvents.tryEmit(UiEvent.SetStore(routing, payload))
    }

    fun showScreenLoader(message: String? = null): Long {
        return synchronized(screenLoaderLock) {
            // Ids start at 1 and only increase, and the store switches to the message of the
            // loader just opened.
            nextScreenLoaderId += 1
            val loaderId = nextScreenLoaderId
            activeScreenLoaders[loaderId] = message
            updateScreenLoaderStore(message)
            loaderId
        }
    }

    fun hideScreenLoader(loaderId: Long) {
        synchronized(screenLoaderLock) {
            // An unknown or already-hidden id returns early, so a second hide emits nothing.
            if (!activeScreenLoaders.containsKey(loaderId)) return
            activeScreenLoaders.remove(loaderId)
            // Falls back to the newest loader still open. With loaders 1 "A" and 2 "B", hiding 2
            // shows "A", while hiding 1 keeps "B".
            updateScreenLoaderStore(activeScreenLoaders.entries.lastOrNull()?.value)
        }
    }

    suspend fun <T> withScreenLoader(
        message: String? = null,
        block: suspend () -> T,
    ): T {
        val loaderId = showScreenLoader(message)
        // The finally block hides the loader even when block throws or is cancelled.
        try {
            return block()
        } finally {
            hideScreenLoader(loaderId)
        }
    }

    /**
     * Opens a global modal and suspends until the user responds or the timeout elapses.
     * Only one modal can be active at a time; additional callers wait in queue.
     */
    suspend fun showModalAndWait(
        payload: ModalPayload,
        timeoutMs: Long = 10 * 60 * 1000L,
    ): ModalResponse? = modalMutex.withLock {
        // Runs under modalMutex, so a second caller suspends before this point until the first
        // gets an answer or times out.
        openModal(payload)
        var response: ModalResponse? = null
        try {
            // first() takes the next response emitted on _modalResponses. If nothing arrives
            // within the timeout (ten minutes by default), the result is null.
            response = withTimeoutOrNull(timeoutMs) {
                _modalResponses.first()
            }
        } finally {
            // An unanswered modal (timeout or cancellation) is closed, so a later answer is not
            // taken for the next caller's.
            if (response == null) closeModal()
        }
        response
    }

    /** Opens a global modal via UiEvent. */
    fun openModal(payload: ModalPayload) {
        _uiEvents.tryEmit(UiEvent.ShowModal(payload))
    }

    fun closeModal() {
        // After closing, a late response still reaches the flow but no longer reaches a showModal
        // callback.
        activeModalListener = null
        _uiEvents.tryEmit(UiEvent.CloseModal)
    }

    fun showModal(
        payload: ModalPayload,
        onResponse: (ModalResponse) -> Unit,
    ) {
        // Replaces any earlier listener without notifying it.
        activeModalListener = onResponse
        openModal(payload)
    }

    fun dispatchModalResponse(response: ModalResponse) {
        // The response is emitted before the callback runs, so a waiting showModalAndWait receives
        // it. The listener is cleared before it is invoked, so a callback that opens a new modal
        // keeps that new listener.
        _modalResponses.tryEmit(response)
        val listener = activeModalListener
        activeModalListener = null
        listener?.invoke(response)
    }
}
