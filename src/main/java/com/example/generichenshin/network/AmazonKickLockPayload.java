/*
 * Server-to-client input lock for the Amazon kick: one tick count, where 0 releases the lock. It
 * has the same shape as the Kuuga lock payload but its own channel, so the two are handled
 * separately.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: lock the player's movement input for ticks (0 = release) during the Amazon kick. */
public record AmazonKickLockPayload(int ticks) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:amazon_kick_lock.
     */
    public static final Type<AmazonKickLockPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazon_kick_lock")
    );

    /**
     * VAR_INT keeps small counts short: values below 128 take one byte, while a negative value
     * takes five.
     */
    public static final StreamCodec<ByteBuf, AmazonKickLockPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AmazonKickLockPayload::ticks,
                    AmazonKickLockPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
