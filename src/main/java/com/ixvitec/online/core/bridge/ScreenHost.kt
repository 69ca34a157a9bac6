package com.ixvitec.online.core.bridge

/** The slice of the host activity a Screen needs: sending data back to the WebView. */
interface ScreenHost {
    /**
     * The vararg accepts any nullable values, so callers may pass nulls.
     */
    fun send(action: String, vararg args: Any?)
}
