/*
 * A server-to-client packet that stops the player animations on one entity, used after
 * PlayerAnimationPacket; it carries only the entity id.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: stop the player animations of an entity. */
public record StopPlayerAnimationPacket(int entityId) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:stop_player_animation.
     */
    public static final Type<StopPlayerAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "stop_player_animation")
    );

    /**
     * The single field is a VarInt; ids below 128 take one byte.
     */
    public static final StreamCodec<ByteBuf, StopPlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StopPlayerAnimationPacket::entityId,
                    StopPlayerAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
