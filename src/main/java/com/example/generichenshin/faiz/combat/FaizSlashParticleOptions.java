/*
 * Parameters for the six Faiz slash and stab particle types: an ARGB colour and a scale. The type
 * is not part of the encoded data. Each codec factory captures the type it was built for and puts
 * it back on decode, so one record class serves every type.
 */
package com.example.generichenshin.faiz.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** 仮面啦斩击/刺击颗粒参数：ARGB 颜色与尺寸；六个类型共用，故绑定所属类型。 */
public record FaizSlashParticleOptions(ParticleType<FaizSlashParticleOptions> type, int color, float scale)
        implements ParticleOptions {

    @Override
    public ParticleType<FaizSlashParticleOptions> getType() {
        return type;
    }

    /**
     * Only color and scale are stored. Decoding creates options bound to the type passed here, so
     * each particle type needs its own codec.
     */
    public static MapCodec<FaizSlashParticleOptions> createCodec(ParticleType<FaizSlashParticleOptions> type) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("color").forGetter(FaizSlashParticleOptions::color),
                Codec.FLOAT.fieldOf("scale").forGetter(FaizSlashParticleOptions::scale)
        ).apply(i, (c, s) -> new FaizSlashParticleOptions(type, c, s)));
    }

    public static StreamCodec<ByteBuf, FaizSlashParticleOptions> createPacketCodec(ParticleType<FaizSlashParticleOptions> type) {
        // The network form writes color as an int and then scale as a float. The type is added
        // back from the captured argument.
        return StreamCodec.composite(
                ByteBufCodecs.INT, FaizSlashParticleOptions::color,
                ByteBufCodecs.FLOAT, FaizSlashParticleOptions::scale,
                (c, s) -> new FaizSlashParticleOptions(type, c, s));
    }
}
