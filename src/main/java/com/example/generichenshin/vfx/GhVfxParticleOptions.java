/*
 * Describes a pixel particle's whole life as plain values: lifetime, motion multiplier, start and
 * end colours and alphas, a three-stage size curve split at midPoint, and gravity. CODEC handles
 * the named-field form, and STREAM_CODEC handles the fixed binary network form. getType always
 * returns GH_PIXEL, so every instance belongs to that one registered type. The getters expose the
 * fields to client-side particle code.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.StreamCodec;

/**
 * 像素颗粒参数：寿命、速度倍率、起止颜色 (0xRRGGBB)、起止透明度、尺寸三段（起/中/止，
 * midPoint 为中段所在百分比）与重力。
 */
public record GhVfxParticleOptions(int lifetime, float motionScale, int colorStart, int colorEnd,
        float alphaStart, float alphaEnd, float midPoint, float scaleStart, float scaleMid, float scaleEnd,
        float gravity) implements ParticleOptions {

    /**
     * Each named field maps to one record component. apply passes the fields positionally to the
     * canonical constructor, so the group order must match the component order. Adding a component
     * means adding a field here in the same position.
     */
    public static final MapCodec<GhVfxParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("lifetime").forGetter(GhVfxParticleOptions::lifetime),
            Codec.FLOAT.fieldOf("motion_scale").forGetter(GhVfxParticleOptions::motionScale),
            Codec.INT.fieldOf("color_start").forGetter(GhVfxParticleOptions::colorStart),
            Codec.INT.fieldOf("color_end").forGetter(GhVfxParticleOptions::colorEnd),
            Codec.FLOAT.fieldOf("alpha_start").forGetter(GhVfxParticleOptions::alphaStart),
            Codec.FLOAT.fieldOf("alpha_end").forGetter(GhVfxParticleOptions::alphaEnd),
            Codec.FLOAT.fieldOf("mid_point").forGetter(GhVfxParticleOptions::midPoint),
            Codec.FLOAT.fieldOf("scale_start").forGetter(GhVfxParticleOptions::scaleStart),
            Codec.FLOAT.fieldOf("scale_mid").forGetter(GhVfxParticleOptions::scaleMid),
            Codec.FLOAT.fieldOf("scale_end").forGetter(GhVfxParticleOptions::scaleEnd),
            Codec.FLOAT.fieldOf("gravity").forGetter(GhVfxParticleOptions::gravity)
    ).apply(i, GhVfxParticleOptions::new));

    /**
     * Writes all eleven fields in component order as fixed-width values, 4 bytes each, 44 bytes in
     * total. Java evaluates constructor arguments left to right, so the reads happen in the same
     * order as the writes. A new field must go into both lambdas at the same position, or every
     * later value is misread.
     */
    public static final StreamCodec<ByteBuf, GhVfxParticleOptions> STREAM_CODEC = StreamCodec.of((b, o) -> {
        b.writeInt(o.lifetime).writeFloat(o.motionScale).writeInt(o.colorStart).writeInt(o.colorEnd)
                .writeFloat(o.alphaStart).writeFloat(o.alphaEnd).writeFloat(o.midPoint)
                .writeFloat(o.scaleStart).writeFloat(o.scaleMid).writeFloat(o.scaleEnd).writeFloat(o.gravity);
    }, b -> new GhVfxParticleOptions(b.readInt(), b.readFloat(), b.readInt(), b.readInt(), b.readFloat(),
            b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));

    @Override
    public ParticleType<GhVfxParticleOptions> getType() {
        // The type is resolved through the holder on every call, so getType works only once
        // GH_PIXEL has been registered.
        return GhVfxParticles.GH_PIXEL.get();
    }

    public int getLifetime() { return lifetime; }
    public float getMotionScale() { return motionScale; }
    public int getColorStart() { return colorStart; }
    public int getColorEnd() { return colorEnd; }
    public float getAlphaStart() { return alphaStart; }
    public float getAlphaEnd() { return alphaEnd; }
    public float getMidPoint() { return midPoint; }
    public float getScaleStart() { return scaleStart; }
    public float getScaleMid() { return scaleMid; }
    public float getScaleEnd() { return scaleEnd; }
    public float getGravity() { return gravity; }
}
