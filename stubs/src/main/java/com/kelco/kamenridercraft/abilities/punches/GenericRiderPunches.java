// Stand-in for KRC's generic rider punch.
package com.kelco.kamenridercraft.abilities.punches;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class GenericRiderPunches {
    private GenericRiderPunches() {}

    /** 6 damage (+ PUNCH amplifier + 1) to the entity in front, 40-tick cooldown. */
    public static void genericRiderPunch(LivingEntity entity) {
        MobEffectInstance punch = entity.getEffect(EffectCore.PUNCH);
        AbilityHitDetection.strike(entity, 6.0F + (punch == null ? 0 : punch.getAmplifier() + 1), 40);
    }
}
