/*
 * A client-to-server combo input: an integer action, where 0 means left click and 1 means right
 * click.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server combo request: action 0 = left click, 1 = right click. */
public record MightyCombatPacket(int action) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:mighty_combat.
     */
    public static final Type<MightyCombatPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "mighty_combat")
    );

    /**
     * A VarInt action code; 0 and 1 each take one byte, and this codec does not reject other
     * values.
     */
    public static final StreamCodec<ByteBuf, MightyCombatPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MightyCombatPacket::action,
                    MightyCombatPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
