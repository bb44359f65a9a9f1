/*
 * A fireball puff particle that keeps the velocity it was spawned with, slows it by friction every
 * tick, animates its sprites over its age and fades to half alpha. Its size and lifetime are
 * randomised around the scale in the options. The nested Provider passes both the scale and the
 * spawn velocity in.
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
 * Fireball puff that keeps its spawn velocity with strong friction and plays its sprites over a
 * lifetime of 6 + 2*size + 0..5 ticks, fully bright, fading to half alpha.
 */
public class GhEeFireballParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GhEeFireballParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, double vx, double vy, double vz) {
        super(level, x, y, z);
        this.sprites = sprites;
        // The drawn size is 40% to 70% of the requested scale. For example, scale 2 gives a quad
        // between 0.8 and 1.4.
        this.quadSize = size * (0.4f + this.random.nextFloat() * 0.3f);
        // Scale 1 gives 8 plus 0..5, which is 8 to 13 ticks. The lower bound of 1 only matters for
        // negative scales and keeps the division in tick away from zero.
        this.lifetime = Math.max(1, (int) (6 + size * 2) + this.random.nextInt(6));
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // Base particle movement multiplies velocity by this value every tick. A puff moving at
        // 1.0 therefore slows to about 0.52 after four ticks.
        this.friction = 0.85f;
        this.gravity = 0.0f;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // Alpha goes from 1.0 down toward 0.5 and never reaches zero. For example, age 5 of 10
        // gives 0.75.
        this.alpha = 1.0f - 0.5f * this.age / this.lifetime;
        this.setSpriteFromAge(this.sprites);
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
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
            return new GhEeFireballParticle(level, x, y, z, this.sprites, options.scale(), vx, vy, vz);
        }
    }
}
