// Stand-in for the player-animation library's accessor that its mixin adds to AbstractClientPlayer.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.AnimationProcessor;

public interface IAnimatedPlayer {
    PlayerAnimManager playerAnimLib$getAnimManager();

    default AnimationProcessor playerAnimLib$getAnimProcessor() { return playerAnimLib$getAnimManager().processor; }
}
