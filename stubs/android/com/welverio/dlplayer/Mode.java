// Stand-in for the animation player's play mode (the renamed dotLottie player is not served by
// any registry): which way an animation plays.
package com.welverio.dlplayer;

public enum Mode {
    FORWARD
}
