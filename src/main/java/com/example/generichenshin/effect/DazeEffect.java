/*
 * Marks an entity as dazed and hands all behaviour to DazeControl, with a hook on every tick and a
 * cleanup call when the affected entity is removed.
 */
package com.example.generichenshin.effect;

import com.example.generichenshin.service.DazeControl;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Custom Daze effect. */
public final class DazeEffect extends MobEffect {

    public DazeEffect() {
        super(MobEffectCategory.HARMFUL, 0xFFB300);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning true makes applyEffectTick run on every tick, whatever the duration or
        // amplifier.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        DazeControl.onDazeTick(entity);
        // Returning true keeps the effect active.
        return true;
    }

    @Override
    public void onMobRemoved(LivingEntity entity, int amplifier, Entity.RemovalReason reason) {
        DazeControl.onDazeRemoved(entity);
    }
}
