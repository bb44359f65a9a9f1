/*
 * Registers the single "gh_pixel" particle type used by GhVfxParticleOptions. Its codecs are that
 * record's shared static ones, because the options carry no reference to their type. This register
 * is separate from GhEeParticles.PARTICLES even though both use the same namespace. Each register
 * holds only its own entries and must be attached on its own.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 像素颗粒类型注册。 */
public final class GhVfxParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

    public static final DeferredHolder<ParticleType<?>, ParticleType<GhVfxParticleOptions>> GH_PIXEL =
            PARTICLES.register("gh_pixel", () -> new ParticleType<GhVfxParticleOptions>(false) {
                public MapCodec<GhVfxParticleOptions> codec() {
                    return GhVfxParticleOptions.CODEC;
                }
                public StreamCodec<? super RegistryFriendlyByteBuf, GhVfxParticleOptions> streamCodec() {
                    return GhVfxParticleOptions.STREAM_CODEC;
                }
            });

    private GhVfxParticles() {}
}
