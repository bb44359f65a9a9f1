// Stand-in for Minecraft's explosion damage calculator (entity damage and knockback rules).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldBlockExplode(Explosion explosion, Level level, net.minecraft.core.BlockPos pos) { return true; }

    /**
     * Always true here; the game skips entities that ignore explosions.
     */
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }

    public float getKnockbackMultiplier(Entity entity) { return 1.0f; }

    /** The game's formula; the stand-in world has nothing that shields an entity from the blast. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float d = explosion.radius() * 2;
        double dist = Math.sqrt(entity.distanceToSqr(explosion.center())) / d;
        double f = 1 - dist;
        return (float) ((f * f + f) / 2 * 7 * d + 1);
    }
}
