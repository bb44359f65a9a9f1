// Stand-in for Minecraft's configurable explosion damage calculator.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

public class SimpleExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final boolean explodesBlocks;
    private final boolean damagesEntities;
    private final Optional<Float> knockbackMultiplier;

    /**
     * immuneBlocks is ignored here; the game uses it to change block blast resistance.
     */
    public SimpleExplosionDamageCalculator(boolean explodesBlocks, boolean damagesEntities, Optional<Float> knockbackMultiplier,
                                           Optional<?> immuneBlocks) {
        this.explodesBlocks = explodesBlocks;
        this.damagesEntities = damagesEntities;
        this.knockbackMultiplier = knockbackMultiplier;
    }

    @Override
    public boolean shouldBlockExplode(Explosion explosion, Level level, net.minecraft.core.BlockPos pos) { return explodesBlocks; }

    @Override
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return damagesEntities; }

    @Override
    public float getKnockbackMultiplier(Entity entity) { return knockbackMultiplier.orElse(super.getKnockbackMultiplier(entity)); }
}
