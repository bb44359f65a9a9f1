// Stand-in for Minecraft's vanilla particle types the mod sends.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    /**
     * Registered with overrideLimiter false, where Minecraft sets it true for this type.
     */
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType GUST = simple("gust");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore");
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false) {
        public MapCodec<DustParticleOptions> codec() { return DustParticleOptions.CODEC; }

        public StreamCodec<? super RegistryFriendlyByteBuf, DustParticleOptions> streamCodec() { return DustParticleOptions.STREAM_CODEC; }
    });
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false) {
        public MapCodec<BlockParticleOption> codec() { return BlockParticleOption.codec(this); }

        public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() { return BlockParticleOption.streamCodec(this); }
    });

    private ParticleTypes() {}

    private static SimpleParticleType simple(String name) { return register(name, new SimpleParticleType(false)); }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
