// Stand-in for the game engine's GTASA activity (the engine itself is not rebuilt here):
// only what Samp uses.
package com.ixvitec.game.core;

import com.ixvitec.game.ndk.NvEventQueueActivity;

public class GTASA extends NvEventQueueActivity {
}
