/*
 * A server-to-client packet asking clients to play a named player animation on an entity, the
 * counterpart of StopPlayerAnimationPacket.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: play the named player animation (generic_henshin namespace) on an entity. */
public record PlayerAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:player_animation.
     */
    public static final Type<PlayerAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "player_animation")
    );

    /**
     * The entity id VarInt comes first, then the animation name string; the decoder reads them
     * back in that order.
     */
    public static final StreamCodec<ByteBuf, PlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlayerAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, PlayerAnimationPacket::animationName,
                    PlayerAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
