// Stand-in for Minecraft's Explosion: damages and pushes the entities within twice its radius, its source left out,
// through its calculator, and breaks (records) blocks only when its interaction and calculator allow.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final double x, y, z;
    private final float radius;
    private final Level.ExplosionInteraction interaction;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y,
                     double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.calculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.interaction = interaction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public void explode() {
        // Blocks are never broken, only judged once at the centre and recorded, and the fire flag
        // is ignored, unlike the game's explosion.
        standin.Recorder.record(String.format("explosion r=%.1f at (%.1f, %.1f, %.1f) blocks=%s", radius, x, y, z,
                interaction == Level.ExplosionInteraction.NONE || !calculator.shouldBlockExplode(this, level, net.minecraft.core.BlockPos.containing(x, y, z)) ? "kept" : "broken"));
        level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.BLOCKS, 4, 1);
        double d = radius * 2;
        for (Entity e : level.getEntities(source, new AABB(x - d, y - d, z - d, x + d, y + d, z + d))) {
            double dist = Math.sqrt(e.distanceToSqr(x, y, z)) / d;
            if (dist > 1) continue;
            if (calculator.shouldDamageEntity(this, e)) e.hurt(damageSource, calculator.getEntityDamageAmount(this, e));
            Vec3 dir = new Vec3(e.getX() - x, (e instanceof LivingEntity ? e.getEyeY() : e.getY()) - y, e.getZ() - z);
            if (dir.length() == 0) continue;
            double push = (1 - dist) * calculator.getKnockbackMultiplier(e);
            e.setDeltaMovement(e.getDeltaMovement().add(dir.normalize().scale(push)));
            e.hurtMarked = true;
        }
    }
}
