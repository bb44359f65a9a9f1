/*
 * Registers five particle types under the "generic_henshin" namespace, and all of them share
 * GhEeParticleOptions. Each type is an anonymous ParticleType whose codecs are built from the type
 * itself. Options decoded for one type therefore always report that same type from getType.
 * PARTICLES has to be attached to the mod event bus for these holders to resolve, and get() on
 * them is usable only after registration has run.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 爆炸类颗粒类型注册。 */
public final class GhEeParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

    public static final DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> BLASTWAVE = register("blastwave");
    public static final DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> FIREBALL = register("fireball");
    public static final DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> BLANK_FIREBALL = register("blank_fireball");
    public static final DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> SMOKE = register("smoke");
    public static final DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> SPARKS = register("sparks");

    private GhEeParticles() {}

    private static DeferredHolder<ParticleType<?>, ParticleType<GhEeParticleOptions>> register(String name) {
        // Passing false leaves the vanilla override-limiter flag off, so these particles follow
        // the normal particle limits.
        return PARTICLES.register(name, () -> new ParticleType<GhEeParticleOptions>(false) {
            public MapCodec<GhEeParticleOptions> codec() {
                // Passing this binds every decoded option to exactly this registered type. One
                // shared static codec could not tell the five types apart.
                return GhEeParticleOptions.codec(this);
            }
            public StreamCodec<? super RegistryFriendlyByteBuf, GhEeParticleOptions> streamCodec() {
                return GhEeParticleOptions.streamCodec(this);
            }
        });
    }
}
