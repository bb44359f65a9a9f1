/*
 * Draws a particle whose lifetime, launch speed, colour, alpha and size all come from its options.
 * The constructor fixes lifetime and velocity and applies the start values. Each tick then
 * computes progress as age over lifetime and interpolates size, alpha and colour from start to
 * end, then adds gravity and drag to the vertical speed.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhVfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public class GhVfxParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;
    private final GhVfxParticleOptions options;
    private final boolean animated;
    private final float quadBase;

    protected GhVfxParticle(ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz,
            GhVfxParticleOptions options, SpriteSet spriteSet, boolean animated, float quadBase) {
        super(level, x, y, z);
        this.spriteSet = spriteSet;
        this.options = options;
        this.animated = animated;
        this.quadBase = quadBase;

        this.lifetime = options.getLifetime();
        float speed = options.getMotionScale();
        // Each axis gets its own random boost of up to 0.5 on top of the motion scale, so spawn
        // directions spread slightly.
        this.xd = dx * (speed + this.random.nextFloat() * 0.5F);
        this.yd = dy * (speed + this.random.nextFloat() * 0.5F);
        this.zd = dz * (speed + this.random.nextFloat() * 0.5F);

        int start = options.getColorStart();
        int end = options.getColorEnd();
        // Colours are packed as 0xRRGGBB ints; each channel is shifted out and mapped to the range
        // 0 to 1.
        this.setColor(((start >> 16) & 0xFF) / 255.0F, ((start >> 8) & 0xFF) / 255.0F, (start & 0xFF) / 255.0F);
        this.setAlpha(options.getAlphaStart());
        if (animated) {
            this.setSpriteFromAge(spriteSet);
        } else {
            this.setSprite(spriteSet.get(0, 1));
        }
        this.applyScale(0.0F);
    }

    private void applyScale(float t) {
        // The midpoint is a percentage of lifetime, floored at 0.01 to avoid dividing by zero.
        // With midpoint 50, t = 0.25 lands halfway from start to mid scale, and t = 0.75 lands
        // halfway from mid to end scale.
        float mid = Math.max(0.01F, options.getMidPoint() / 100.0F);
        float scale;
        if (t <= mid) {
            scale = Mth.lerp(t / mid, options.getScaleStart(), options.getScaleMid());
        } else {
            scale = Mth.lerp((t - mid) / (1.0F - mid), options.getScaleMid(), options.getScaleEnd());
        }
        // The 0.001 floor keeps the quad from collapsing to zero or negative size.
        this.quadSize = Math.max(0.001F, scale * quadBase);
    }

    @Override
    public void tick() {
        // The parent tick ages and moves the particle, so the vertical speed changed below takes
        // effect on the next move.
        super.tick();
        float progress = this.lifetime <= 0 ? 1.0F : (float) this.age / (float) this.lifetime;
        if (animated) {
            this.setSprite(spriteSet.get(this.age, this.lifetime));
        }
        applyScale(progress);
        this.setAlpha(Mth.lerp(progress, options.getAlphaStart(), options.getAlphaEnd()));
        int start = options.getColorStart();
        int end = options.getColorEnd();
        float r = Mth.lerp(progress, ((start >> 16) & 0xFF) / 255.0F, ((end >> 16) & 0xFF) / 255.0F);
        float g = Mth.lerp(progress, ((start >> 8) & 0xFF) / 255.0F, ((end >> 8) & 0xFF) / 255.0F);
        float b = Mth.lerp(progress, (start & 0xFF) / 255.0F, (end & 0xFF) / 255.0F);
        this.setColor(r, g, b);
        this.yd -= options.getGravity() * 0.04F;
        this.yd *= 0.98F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static ParticleProvider<GhVfxParticleOptions> pixelProvider(SpriteSet spriteSet) {
        return (options, level, x, y, z, dx, dy, dz) ->
                new GhVfxParticle(level, x, y, z, dx, dy, dz, options, spriteSet, false, 0.35F);
    }
}
