/*
 * Runs the vanilla explosion first, then broadcasts a layered burst of this mod's explosion
 * particles at the same point. Every layer uses one size derived from power, and the particle
 * counts and spread grow with that size. The blast wave is a single centred particle, while
 * fireballs, blank fireballs, smoke and sparks are scattered around the centre.
 */
package com.example.generichenshin.vfx;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;

/** 原版爆炸 + 本模组的爆炸颗粒（冲击波、火球、烟、火花）。参数顺序同 Level.explode。 */
public final class GhExplosionHelper {
    private GhExplosionHelper() {}

    public static void explodeFancy(ServerLevel level, @Nullable Entity source, @Nullable DamageSource damageSource,
            @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float power, boolean fire,
            Level.ExplosionInteraction interaction) {
        level.explode(source, damageSource, calculator, x, y, z, power, fire, interaction);
        // 颗粒尺寸随威力，限制在 0.5..8 以免超大威力刷出过量颗粒。
        float s = Mth.clamp(power, 0.5F, 8.0F);
        // Worked example: power 4 gives s = 4 and spread 1.2. That yields 12 fireballs (4 + 8), 6
        // blank fireballs, 18 smoke and 2 sparks, with the sparks at spread 0.6. Power 100 is
        // clamped to 8, which caps fireballs at 20 and smoke at 30.
        double spread = s * 0.3;
        // Count 1 with zero spread and speed places the wave exactly at the explosion centre.
        send(level, GhEeParticles.BLASTWAVE.get(), s, x, y, z, 1, 0, 0);
        send(level, GhEeParticles.FIREBALL.get(), s, x, y, z, 4 + (int) (s * 2), spread, 0.05);
        send(level, GhEeParticles.BLANK_FIREBALL.get(), s, x, y, z, 2 + (int) s, spread, 0.05);
        send(level, GhEeParticles.SMOKE.get(), s, x, y, z, 6 + (int) (s * 3), spread, 0.08);
        send(level, GhEeParticles.SPARKS.get(), s, x, y, z, 2, spread * 0.5, 0);
    }

    private static void send(ServerLevel level, ParticleType<GhEeParticleOptions> type,
            float scale, double x, double y, double z, int count, double spread, double speed) {
        // The same spread is used on all three axes. With a count above zero, sendParticles gives
        // each particle a random offset scaled by spread and a random velocity scaled by speed.
        level.sendParticles(new GhEeParticleOptions(type, scale), x, y, z, count, spread, spread, spread, speed);
    }
}
