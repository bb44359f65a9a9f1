/*
 * Server-to-client description of one shockwave ring: a world position as three doubles and a
 * float radius.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: the Amazon kick's shockwave ring at (x, y, z) with its radius. */
public record AmazonShockwavePayload(double x, double y, double z, float radius) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:amazon_shockwave.
     */
    public static final Type<AmazonShockwavePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazon_shockwave")
    );

    /**
     * Encodes x, y, z and then radius, 8+8+8+4 = 28 bytes in all; the decoder reads in this same
     * order, so reordering the pairs changes the wire format.
     */
    public static final StreamCodec<ByteBuf, AmazonShockwavePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, AmazonShockwavePayload::x,
                    ByteBufCodecs.DOUBLE, AmazonShockwavePayload::y,
                    ByteBufCodecs.DOUBLE, AmazonShockwavePayload::z,
                    ByteBufCodecs.FLOAT, AmazonShockwavePayload::radius,
                    AmazonShockwavePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
