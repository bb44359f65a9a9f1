/*
 * Carries one combat-mode flag from server to client as a custom payload with the id
 * generic_henshin:combat_mode_sync. Its codec reads and writes only that boolean.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CombatModeSyncPacket(boolean enabled) implements CustomPacketPayload {

    public static final Type<CombatModeSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "combat_mode_sync")
    );

    /**
     * Both ends must agree on this single-field layout: encoding writes enabled() as one boolean,
     * and decoding reads it back into the record constructor.
     */
    public static final StreamCodec<ByteBuf, CombatModeSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, CombatModeSyncPacket::enabled,
                    CombatModeSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
