/*
 * A client-to-server payload carrying one action name as a UTF-8 string. The type id and the codec
 * must match on both sides for the packet to be recognised.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server: a key action (transform, save, kickmode, punch, kick, combat_toggle, elytra_boost or a SUMMON key). */
public record ActionRequestPacket(String action) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:action_request; renaming it breaks compatibility between client
     * and server.
     */
    public static final Type<ActionRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "action_request")
    );

    /**
     * Writes the single string with ByteBufCodecs.STRING_UTF8, which allows at most 32767
     * characters.
     */
    public static final StreamCodec<ByteBuf, ActionRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ActionRequestPacket::action,
                    ActionRequestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
