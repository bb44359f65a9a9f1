/*
 * A server-to-client input lock for the Kuuga kick: one tick count, where 0 releases it. RiderKick
 * builds it through the factory that KuugaKickController passes in.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: lock the player's movement input for ticks (0 = release) during the Kuuga kick. */
public record KuugaKickLockPayload(int ticks) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:kuuga_kick_lock; it is separate from the Amazon lock channel.
     */
    public static final Type<KuugaKickLockPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_kick_lock")
    );

    /**
     * A VarInt tick count; values up to 127 fit in one byte.
     */
    public static final StreamCodec<ByteBuf, KuugaKickLockPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, KuugaKickLockPayload::ticks,
                    KuugaKickLockPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
