// Stand-in for the player-animation library's lookups on a client player.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {}

    public static PlayerAnimManager getPlayerAnimManager(AbstractClientPlayer player) {
        return ((IAnimatedPlayer) player).playerAnimLib$getAnimManager();
    }

    // Only layers made by a registered factory carry an id.
    public static IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        return getPlayerAnimManager(player).get(id);
    }
}
