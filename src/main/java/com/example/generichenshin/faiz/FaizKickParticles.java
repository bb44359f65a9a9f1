/*
 * Draws the Faiz hit symbol in front of a struck target using static server-sent particles whose
 * shape, count and colour come from config.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.vfx.GhVfxParticleOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 仮面啦命中符号 ∅。 */
public final class FaizKickParticles {
    private FaizKickParticles() {}

    /**
     * 在目标朝向攻击者的一面画出 ∅（圆 + 斜线），所在平面垂直于水平视线。颗粒静止，
     * 数量、大小、半径、颜色与持续时间取自 faizSymbol* 设置；3/4 的颗粒画圆，其余画斜线。
     */
    public static void spawnHitSymbol(ServerLevel level, LivingEntity target, Vec3 look) {
        // A horizontal vector perpendicular to the look direction, used as the symbol's left-right
        // axis.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        // A look that is straight up or down has no horizontal part, so normalize gives a zero
        // vector. The x axis is then used instead.
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
        // Each channel is clamped to 0..255 before packing. For example, a red of 300 becomes 255.
        int rgb = Mth.clamp(HenshinConfig.getFaizSymbolColorRed(), 0, 255) << 16
                | Mth.clamp(HenshinConfig.getFaizSymbolColorGreen(), 0, 255) << 8
                | Mth.clamp(HenshinConfig.getFaizSymbolColorBlue(), 0, 255);
        float size = (float) HenshinConfig.getFaizSymbolParticleSize();
        GhVfxParticleOptions o = new GhVfxParticleOptions(Math.max(1, HenshinConfig.getFaizSymbolDurationTicks()),
                0.0F, rgb, rgb, 1.0F, 0.2F, 50.0F, size, size, size, 0.0F);
        double r = HenshinConfig.getFaizSymbolRadius();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // The centre sits at mid-height, just outside the target's box on the side facing the
        // attacker, by half the width plus 0.1.
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(flat.scale(target.getBbWidth() * 0.5 + 0.1));
        int n = Math.max(1, HenshinConfig.getFaizSymbolParticleCount());
        // With 20 particles, 15 form the circle and 5 form the diagonal. The circle always gets at
        // least one.
        int ring = Math.max(1, n * 3 / 4);
        for (int i = 0; i < n; i++) {
            double u, v;
            if (i < ring) {
                double a = Math.PI * 2.0 * i / ring;
                u = Math.cos(a) * r;
                v = Math.sin(a) * r;
            } else {
                // 斜线从左下到右上，两端伸出圆外 0.3r。
                u = v = ((double) (i - ring) / Math.max(1, n - ring - 1) * 2.0 - 1.0) * r * 1.3 * 0.7071;
            }
            // A count of 0 with zero offsets and zero speed spawns one particle at exactly this
            // point with no motion.
            level.sendParticles(o, c.x + side.x * u, c.y + v, c.z + side.z * u, 0, 0, 0, 0, 0);
        }
    }
}
