// Stand-in for the player-animation library's layer factories, run for each client player as it is made.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();
    private final Map<ResourceLocation, Map.Entry<Integer, DataFactory>> factories = new LinkedHashMap<>();

    private PlayerAnimationFactory() {}

    public void registerFactory(ResourceLocation id, int priority, DataFactory factory) {
        factories.put(id, Map.entry(priority, factory));
    }

    public void prepareAnimations(AbstractClientPlayer player, PlayerAnimManager manager) {
        factories.forEach((id, f) -> {
            IAnimation layer = f.getValue().invoke(player);
            if (layer != null) manager.addAnimLayer(id, f.getKey(), layer);
        });
    }

    @FunctionalInterface
    public interface DataFactory {
        IAnimation invoke(AbstractClientPlayer player);
    }
}
