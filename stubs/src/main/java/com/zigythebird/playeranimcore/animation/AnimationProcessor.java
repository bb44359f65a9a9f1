// Stand-in for the player-animation library's per-player driver: a full tick advances the animations.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

public class AnimationProcessor {
    private final IAnimation animation;

    public AnimationProcessor(IAnimation animation) { this.animation = animation; }

    /**
     * partialTick is ignored and no bones are posed; only a full tick does anything here.
     */
    public void handleAnimations(float partialTick, boolean fullTick) {
        if (fullTick) animation.tick();
    }
}
