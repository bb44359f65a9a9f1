/*
 * Carries a single float size for explosion-style particles, bound to whichever ParticleType
 * instance owns it, so one record type serves several registered types. Both codecs take the
 * owning type as an argument and encode only the scale. Decoding rebuilds the record with that
 * same type, so the type itself never travels over the network or into data.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** 爆炸类颗粒（冲击波、火球、烟、火花）的参数：只有尺寸。多个类型共用，故绑定所属类型。 */
public record GhEeParticleOptions(ParticleType<GhEeParticleOptions> type, float scale) implements ParticleOptions {

    @Override
    public ParticleType<GhEeParticleOptions> getType() {
        return type;
    }

    public static MapCodec<GhEeParticleOptions> codec(ParticleType<GhEeParticleOptions> type) {
        return Codec.FLOAT.fieldOf("scale").xmap(s -> new GhEeParticleOptions(type, s), GhEeParticleOptions::scale);
    }

    public static StreamCodec<ByteBuf, GhEeParticleOptions> streamCodec(ParticleType<GhEeParticleOptions> type) {
        return ByteBufCodecs.FLOAT.map(s -> new GhEeParticleOptions(type, s), GhEeParticleOptions::scale);
    }
}
