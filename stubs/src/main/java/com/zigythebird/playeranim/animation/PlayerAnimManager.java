// Stand-in for the player-animation library's per-player layer stack.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationProcessor;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimManager implements IAnimation {
    public final AnimationProcessor processor = new AnimationProcessor(this);
    private final Map<IAnimation, Integer> layers = new LinkedHashMap<>();
    private final Map<ResourceLocation, IAnimation> named = new HashMap<>();

    public PlayerAnimManager(AbstractClientPlayer player) {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(player, this);
    }

    /**
     * Priority is only stored; layers tick in insertion order, whereas the library orders its
     * layer stack by priority.
     */
    public void addAnimLayer(int priority, IAnimation layer) { layers.put(layer, priority); }

    public void addAnimLayer(ResourceLocation id, int priority, IAnimation layer) {
        named.put(id, layer);
        addAnimLayer(priority, layer);
    }

    public IAnimation get(ResourceLocation id) { return named.get(id); }

    String nameOf(IAnimation layer) {
        for (Map.Entry<ResourceLocation, IAnimation> e : named.entrySet()) {
            if (e.getValue() == layer) return e.getKey().toString();
        }
        return "layer@" + layers.get(layer);
    }

    @Override
    public boolean isActive() { return layers.keySet().stream().anyMatch(IAnimation::isActive); }

    @Override
    public void tick() { layers.keySet().forEach(IAnimation::tick); }
}
