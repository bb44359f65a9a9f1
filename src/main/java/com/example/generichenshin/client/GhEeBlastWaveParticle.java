/*
 * A stationary ring particle whose lifetime, final size and fade all come from the scale in
 * GhEeParticleOptions. The ring starts at zero size and grows linearly while its alpha falls, and
 * it ignores world light. The nested Provider creates it and ignores the spawn velocity.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Stationary shock ring that grows from nothing to 1.5x its size while fading out. Lifetime is
 * 8 ticks plus 2 per unit of size.
 */
public class GhEeBlastWaveParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float maxSize;

    protected GhEeBlastWaveParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size) {
        super(level, x, y, z);
        this.sprites = sprites;
        // The ring ends at 1.5 times the requested size. For example, size 2 grows to 3.
        this.maxSize = size * 1.5f;
        this.quadSize = 0.0f;
        // Size 2 gives 8 + 4 = 12 ticks. The lower bound of 1 only matters for sizes below -3.5,
        // and it keeps the division by lifetime in tick away from zero.
        this.lifetime = Math.max(1, (int) (8 + size * 2));
        this.gravity = 0.0f;
        this.hasPhysics = false;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // t runs from 0 toward 1 as age nears lifetime. At age 6 of 12 with size 2, the quad is
        // 1.5 wide and alpha is 0.5.
        float t = (float) this.age / this.lifetime;
        this.quadSize = this.maxSize * t;
        this.alpha = 1.0f - t;
        // Picks the sprite frame that matches the current age, so the texture animates over the
        // lifetime.
        this.setSpriteFromAge(this.sprites);
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    /**
     * Passes only options.scale() to the particle. The velocity arguments are dropped, so the ring
     * never moves.
     */
    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new GhEeBlastWaveParticle(level, x, y, z, this.sprites, options.scale());
        }
    }
}
