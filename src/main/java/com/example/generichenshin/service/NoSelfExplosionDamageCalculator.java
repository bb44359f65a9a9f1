/*
 * An explosion damage calculator that leaves one entity, the caster whose UUID it was built with,
 * unhurt and unpushed. Every other entity is handled by the superclass settings.
 */
package com.example.generichenshin.service;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

/** 与 SimpleExplosionDamageCalculator 相同，但施放者既不受伤也不被击退。 */
public class NoSelfExplosionDamageCalculator extends SimpleExplosionDamageCalculator {
    private final UUID caster;

    public NoSelfExplosionDamageCalculator(boolean explodesBlocks, boolean damagesEntities,
            Optional<Float> knockbackMultiplier, UUID caster) {
        // The caller's block, entity and knockback flags are passed through, and the last
        // superclass option is left empty.
        super(explodesBlocks, damagesEntities, knockbackMultiplier, Optional.empty());
        this.caster = caster;
    }

    @Override
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        // The caster is excluded before the superclass is asked, so the caster is never damaged.
        return !caster.equals(entity.getUUID()) && super.shouldDamageEntity(explosion, entity);
    }

    @Override
    public float getKnockbackMultiplier(Entity entity) {
        // A multiplier of 0 removes the explosion's push on the caster only.
        return caster.equals(entity.getUUID()) ? 0.0F : super.getKnockbackMultiplier(entity);
    }
}
