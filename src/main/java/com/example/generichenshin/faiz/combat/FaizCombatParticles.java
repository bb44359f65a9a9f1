/*
 * Registers the Faiz combat particle types under the "generic_henshin" namespace: six slash, stab
 * and 180° slash types carrying FaizSlashParticleOptions, plus one plain phi particle. Two colour
 * constants for the bot and top layers sit alongside them. Each Supplier yields its type only
 * after PARTICLES has been attached to an event bus and registration has run.
 */
package com.example.generichenshin.faiz.combat;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 仮面啦颗粒注册：斩击、刺击、180° 斩击（各分 bot/top 两层）与 phi 颗粒。
 */
public final class FaizCombatParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

    /**
     * Each call builds a new anonymous type whose map and network codecs come from
     * FaizSlashParticleOptions. The options are given this type, so decoded options point back to
     * it. The six registrations therefore get distinct type objects with the same codec setup.
     */
    private static ParticleType<FaizSlashParticleOptions> createType() {
        return new ParticleType<>(false) {
            public MapCodec<FaizSlashParticleOptions> codec() {
                return FaizSlashParticleOptions.createCodec(this);
            }
            public StreamCodec<? super RegistryFriendlyByteBuf, FaizSlashParticleOptions> streamCodec() {
                return FaizSlashParticleOptions.createPacketCodec(this);
            }
        };
    }

    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH_BOT =
            PARTICLES.register("faiz_slash_bot", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH_TOP =
            PARTICLES.register("faiz_slash_top", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_STAB_BOT =
            PARTICLES.register("faiz_stab_bot", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_STAB_TOP =
            PARTICLES.register("faiz_stab_top", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH180_BOT =
            PARTICLES.register("faiz_slash180_bot", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH180_TOP =
            PARTICLES.register("faiz_slash180_top", FaizCombatParticles::createType);
    public static final Supplier<SimpleParticleType> FAIZ_PHI =
            PARTICLES.register("faiz_phi", () -> new SimpleParticleType(false));

    /**
     * Colour values for the bot and top particle layers, kept as long constants for callers to
     * pass along.
     */
    public static final long COLOR_BOT = 0x99FF4646L;
    public static final long COLOR_TOP = 0x66961419L;

    private FaizCombatParticles() {}
}
