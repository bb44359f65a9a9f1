// Stand-in for KRC's generic rider kick (target of the mod's Kuuga kick mixin).
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;

import net.minecraft.world.entity.LivingEntity;

public final class GenericRiderKicks {
    private GenericRiderKicks() {}

    /** 12 damage to the entity in front, 100-tick cooldown. */
    public static void genericRiderKick(LivingEntity entity) {
        AbilityHitDetection.strike(entity, 12.0F, 100);
    }
}
