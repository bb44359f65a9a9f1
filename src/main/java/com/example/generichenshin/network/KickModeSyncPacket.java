/*
 * A server-to-client packet carrying one boolean, the player's kick-mode state.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: the player's kick mode. */
public record KickModeSyncPacket(boolean kickMode) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:kick_mode_sync.
     */
    public static final Type<KickModeSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kick_mode_sync")
    );

    /**
     * A single one-byte boolean.
     */
    public static final StreamCodec<ByteBuf, KickModeSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, KickModeSyncPacket::kickMode,
                    KickModeSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
