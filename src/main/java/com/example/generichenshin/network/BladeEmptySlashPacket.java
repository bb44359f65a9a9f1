/*
 * A client-to-server signal with no fields, sent on its own channel.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server: left click at air with a Blade weapon. No fields. */
public record BladeEmptySlashPacket() implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:blade_empty_slash; kept apart from the Faiz and Agito ids so each
     * can have its own handler.
     */
    public static final Type<BladeEmptySlashPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_empty_slash")
    );

    /**
     * Nothing is written, and decoding always returns this same instance.
     */
    public static final StreamCodec<ByteBuf, BladeEmptySlashPacket> STREAM_CODEC =
            StreamCodec.unit(new BladeEmptySlashPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
