// Stand-in for Minecraft's coloured dust particle options.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final MapCodec<DustParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("r").forGetter((DustParticleOptions o) -> o.color.x),
            Codec.FLOAT.fieldOf("g").forGetter((DustParticleOptions o) -> o.color.y),
            Codec.FLOAT.fieldOf("b").forGetter((DustParticleOptions o) -> o.color.z),
            Codec.FLOAT.fieldOf("scale").forGetter((DustParticleOptions o) -> o.scale)
    ).apply(i, (r, g, b, s) -> new DustParticleOptions(new Vector3f(r, g, b), s)));
    public static final StreamCodec<ByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, o -> o.color.x, ByteBufCodecs.FLOAT, o -> o.color.y, ByteBufCodecs.FLOAT, o -> o.color.z,
            ByteBufCodecs.FLOAT, o -> o.scale, (r, g, b, s) -> new DustParticleOptions(new Vector3f(r, g, b), s));
    private final Vector3f color;
    private final float scale;

    /**
     * Scale is kept as given, where Minecraft clamps it to between 0.01 and 4.
     */
    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
