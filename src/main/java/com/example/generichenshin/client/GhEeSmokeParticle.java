/*
 * Renders a translucent smoke puff whose lifetime grows with the scale carried in its spawn
 * options. The constructor takes the spawn velocity. Each tick advances the sprite with age, and
 * at age 12 that velocity is replaced by a slow straight rise. Light is full-bright early in life,
 * ramps back toward world light, and then follows it.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public class GhEeSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GhEeSmokeParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, double xdVel, double ydVel, double zdVel) {
        super(level, x, y, z);
        this.friction = 0.6f;
        this.sprites = sprites;
        this.quadSize = size * 0.25f;
        // nextInt(35) + 1 gives 1 to 35 ticks, and nextInt(3, 22) gives 3 to 21 ticks per unit of
        // size, so for size 2 the total is 7 to 77. The max keeps a zero or negative size from
        // producing a lifetime below 1.
        this.lifetime = Math.max(1, (int) (this.random.nextInt(35) + 1 + (size * this.random.nextInt(3, 22))));
        this.alpha = 1.0f;
        this.xd = xdVel;
        this.yd = ydVel;
        this.zd = zdVel;
        this.gravity = 3.0E-6f;
        this.hasPhysics = true;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            this.setSpriteFromAge(this.sprites);
            if (this.age == 12) {
                this.xd = 0.0;
                this.yd = 0.05;
                this.zd = 0.0;
            }
            this.move(this.xd, this.yd, this.zd);
        }
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float tint) {
        int lightColor = super.getLightColor(tint);
        // 15728880 is the packed full-bright light value. With lifetime 100, ages 0 to 12 are
        // full-bright. Ages 13 to 17 add age + 30 to world light, clamped up to full-bright. Later
        // ages use world light.
        if (this.age <= this.lifetime * 0.12) {
            return 15728880;
        }
        if (this.age <= this.lifetime * 0.17) {
            return Mth.clamp(lightColor + this.age + 30, lightColor, 15728880);
        }
        return lightColor;
    }

    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new GhEeSmokeParticle(level, x, y, z, this.sprites, options.scale(), vx, vy, vz);
        }
    }
}
