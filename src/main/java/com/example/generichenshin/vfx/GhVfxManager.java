/*
 * Server-side helpers that broadcast particles to nearby clients. spawnPersist draws a small
 * rising ring of pixel particles for a lingering marker. spawnHit draws a layered impact burst on
 * a struck target. PERSIST is one immutable options record reused on every call.
 */
package com.example.generichenshin.vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** 服务端发送本模组的 VFX 颗粒。 */
public final class GhVfxManager {
    /** 持续指示颗粒：橙→红，上飘并缩小。 */
    private static final GhVfxParticleOptions PERSIST =
            new GhVfxParticleOptions(10, 0.05F, 0xFFB300, 0xFF3000, 1.0F, 0.0F, 30.0F, 0.6F, 1.0F, 0.2F, -0.2F);

    private GhVfxManager() {}

    /** 眩晕/殉爆标记的指示：在半径 size*0.35 的水平环上随机放 6 个向外上飘的像素颗粒。 */
    public static void spawnPersist(ServerLevel level, double x, double y, double z, double size) {
        // Worked example: size 2 gives a radius of 0.7. Each of the six particles draws its own
        // random angle, so the points can cluster instead of being evenly spaced.
        double r = size * 0.35;
        for (int i = 0; i < 6; i++) {
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            double cx = Math.cos(a), cz = Math.sin(a);
            // count 0: 偏移参数即速度方向 (×0.1)。
            level.sendParticles(PERSIST, x + cx * r, y, z + cz * r, 0, cx, 1.0, cz, 0.1);
        }
    }

    /** 重击命中：目标胸口处火花 + 小冲击波 + 烟。 */
    public static void spawnHit(ServerLevel level, LivingEntity target) {
        // Chest height is the feet y plus half the bounding-box height.
        double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.5, z = target.getZ();
        level.sendParticles(new GhEeParticleOptions(GhEeParticles.SPARKS.get(), 1.0F), x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(new GhEeParticleOptions(GhEeParticles.BLASTWAVE.get(), 0.6F), x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(new GhEeParticleOptions(GhEeParticles.SMOKE.get(), 0.8F), x, y, z, 4, 0.2, 0.2, 0.2, 0.05);
    }
}
