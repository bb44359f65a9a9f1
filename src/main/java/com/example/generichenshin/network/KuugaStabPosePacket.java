/*
 * A server-to-client packet telling clients that one entity holds the stab pose for a number of
 * ticks; KuugaPunchService sends 26.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: entity entityId shows the Kuuga stab pose for activeTicks. */
public record KuugaStabPosePacket(int entityId, int activeTicks) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:kuuga_stab_pose.
     */
    public static final Type<KuugaStabPosePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_stab_pose")
    );

    /**
     * The entity id is written first, then the tick count, both as VarInts, so ids and counts
     * under 128 cost one byte each.
     */
    public static final StreamCodec<ByteBuf, KuugaStabPosePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, KuugaStabPosePacket::entityId,
                    ByteBufCodecs.VAR_INT, KuugaStabPosePacket::activeTicks,
                    KuugaStabPosePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
