/*
 * A server-to-client packet asking clients to play a named animation on a mob, identified by its
 * network entity id.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: play the named attack animation on the mob with this entity id. */
public record MobSkillAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:mob_skill_animation.
     */
    public static final Type<MobSkillAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "mob_skill_animation")
    );

    /**
     * A VarInt entity id followed by a UTF-8 name of at most 32767 characters, in that order.
     */
    public static final StreamCodec<ByteBuf, MobSkillAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MobSkillAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, MobSkillAnimationPacket::animationName,
                    MobSkillAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
