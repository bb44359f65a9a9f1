// Stand-in for KRC's particle types: the spark particles the mod sends (two by field, two looked up by id).
package com.kelco.kamenridercraft.particle;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, KamenRiderCraftCore.MODID);

    public static final Supplier<SimpleParticleType> WHITE_SPARK_PARTICLES = spark("white_spark_particles");
    public static final Supplier<SimpleParticleType> RED_SPARK_PARTICLES = spark("red_spark_particles");

    static {
        spark("electric_spark_particles");
        spark("gold_spark_particles");
    }

    private ModParticles() {}

    private static Supplier<SimpleParticleType> spark(String name) {
        return PARTICLE_TYPES.register(name, () -> new SimpleParticleType(false));
    }
}
