/*
 * Shows a brief, stationary, always full-bright translucent spark flash whose size and lifetime
 * come from the option scale. The provider ignores the spawn velocities it is given. Each tick,
 * only gravity changes its motion while the sprite advances with age.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

public class GhEeSparksParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GhEeSparksParticle(ClientLevel clientLevel, double x, double y, double z, SpriteSet sprites, float size) {
        super(clientLevel, x, y, z);
        this.sprites = sprites;
        // For scale 1, scaledSize is 1.25, giving quadSize 5.3 × 1.25 × 0.25 ≈ 1.66 and lifetime 5
        // + 0.25, truncated to 5 ticks. Lifetime grows by only one tick per 5 units of scaledSize.
        float scaledSize = size * 1.25f;
        this.quadSize = (float) ((5.3f * scaledSize) * 0.25);
        this.lifetime = Math.max(1, (int) (5.0f + (scaledSize / 5.0f)));
        this.setParticleSpeed(0.0, 0.0, 0.0);
        this.alpha = 0.7f;
        this.setSpriteFromAge(sprites);
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            // Gravity is subtracted from the vertical speed before moving, so the spark falls from
            // rest with increasing speed.
            this.yd -= this.gravity;
            this.move(this.xd, this.yd, this.zd);
            this.setSpriteFromAge(this.sprites);
        }
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new GhEeSparksParticle(level, x, y, z, this.sprites, options.scale());
        }
    }
}
