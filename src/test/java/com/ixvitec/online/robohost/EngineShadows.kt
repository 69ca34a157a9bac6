/*
 * Robolectric shadows replace Samp.initSAMP and two SettingsUtil methods with code that formats
 * their arguments into a line and appends it to Engine.calls. A run can then read what the
 * launcher passed to the game engine. They apply only where a @Config lists them.
 */
package com.ixvitec.online.robohost

import com.ixvitec.game.core.Samp
import com.ixvitec.game.ui.pause_menu.SettingsUtil
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** The engine's native side, which Robolectric turns into no-ops: here it records what it is handed. */
object Engine {
    /**
     * Copy-on-write, so readers can iterate while calls are appended; entries are never removed
     * here.
     */
    val calls = CopyOnWriteArrayList<String>()
}

@Implements(Samp::class)
class EngineSampShadow : ShadowActivity() {
    @Implementation
    fun initSAMP(nickName: String, serverIp: String, serverPort: Int, wsHost: String, wsPort: Int) {
        Engine.calls += "initSAMP $nickName $serverIp:$serverPort $wsHost:$wsPort"
    }
}

@Implements(SettingsUtil::class)
class EngineSettingsShadow {
    @Implementation
    fun updateMenuParam(paramId: Int, value: Int) {
        Engine.calls += "updateMenuParam $paramId=$value"
    }

    @Implementation
    fun updateGameButton(id: Int, x: Float, y: Float, width: Float, height: Float) {
        // Floats print with a decimal point: width 100f and height 50f give "100.0x50.0".
        Engine.calls += "updateGameButton $id $x,$y ${width}x$height"
    }
}
