/*
 * A client-to-server signal with no fields; receiving it is the whole message.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server: left click at air with another held item. No fields. */
public record AgitoEmptySlashPacket() implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:agito_empty_slash.
     */
    public static final Type<AgitoEmptySlashPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_empty_slash")
    );

    /**
     * A unit codec writes no bytes, and decoding always yields this one shared instance, which
     * works because the record has no state.
     */
    public static final StreamCodec<ByteBuf, AgitoEmptySlashPacket> STREAM_CODEC =
            StreamCodec.unit(new AgitoEmptySlashPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
