// Stand-in for the game engine's NvEventQueueActivity (the engine itself is not rebuilt here):
// only what Samp and CefFrameLayout use.
package com.ixvitec.game.ndk;

import android.view.MotionEvent;
import androidx.appcompat.app.AppCompatActivity;

public class NvEventQueueActivity extends AppCompatActivity {
    /** The engine takes the touch into its input queue; the stand-in has no game to pass it to. */
    public void sendTouchToGame(MotionEvent event) {
    }
}
