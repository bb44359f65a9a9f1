/*
 * Renders the Faiz slash, stab and phi hit effects as still quads that ignore world light and fade
 * to transparent over six ticks. The colour and size come from each particle's
 * FaizSlashParticleOptions, except the phi type, whose provider always uses a fixed red at scale
 * 1. registerProviders must be attached to the client mod bus so that the seven particle types
 * have factories before any of them are spawned.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.faiz.combat.FaizSlashParticleOptions;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Faiz slash/stab/phi particle: a still, fully bright quad in the options' ARGB colour, fading over 6 ticks. */
public class FaizSlashParticle extends TextureSheetParticle {
    private final float startAlpha;

    protected FaizSlashParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, int argb, float scale) {
        super(level, x, y, z);
        // Splits the packed ARGB into 0..1 channels. For example, 0xFFFF2222 gives red 1.0, green
        // and blue about 0.133, and alpha 1.0.
        this.setColor(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F);
        // The unsigned shift keeps the top byte as 0..255 even when the int is negative, as any
        // colour with alpha above 0x7F is.
        this.startAlpha = ((argb >>> 24) & 0xFF) / 255.0F;
        this.alpha = this.startAlpha;
        this.quadSize = 0.25F * scale;
        this.lifetime = 6;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick has already advanced age and removed the particle once its lifetime runs out.
        // Alpha therefore falls linearly, so at age 3 of 6 with a start alpha of 1.0 it is 0.5.
        this.alpha = this.startAlpha * (1.0F - (float) this.age / this.lifetime);
    }

    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Returns the same light value at every position, so nearby block and sky light never dim
        // the quad.
        return 15728880;
    }

    /** Mod-bus listener (client): providers for the six slash/stab types and faiz_phi (red, scale 1). */
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // The six slash and stab types share one factory that reads colour and scale from the
        // options instance carried by each spawn.
        for (Supplier<ParticleType<FaizSlashParticleOptions>> type : List.of(
                FaizCombatParticles.FAIZ_SLASH_BOT, FaizCombatParticles.FAIZ_SLASH_TOP,
                FaizCombatParticles.FAIZ_STAB_BOT, FaizCombatParticles.FAIZ_STAB_TOP,
                FaizCombatParticles.FAIZ_SLASH180_BOT, FaizCombatParticles.FAIZ_SLASH180_TOP)) {
            event.registerSpriteSet(type.get(), sprites -> (o, level, x, y, z, dx, dy, dz) ->
                    new FaizSlashParticle(level, x, y, z, sprites, o.color(), o.scale()));
        }
        // The phi provider ignores the fields of its options and always draws at 0xFFFF2222 and
        // scale 1.
        event.registerSpriteSet(FaizCombatParticles.FAIZ_PHI.get(), sprites -> (o, level, x, y, z, dx, dy, dz) ->
                new FaizSlashParticle(level, x, y, z, sprites, 0xFFFF2222, 1.0F));
    }
}
