/*
 * A client-to-server request carrying one form id string; it has the same shape as the switch
 * request but goes on a separate channel.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server: forget a remembered form (item id). */
public record FormDeleteRequestPacket(String formId) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:form_delete_request.
     */
    public static final Type<FormDeleteRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_delete_request")
    );

    /**
     * A single UTF-8 string of up to 32767 characters; this codec does not check its content.
     */
    public static final StreamCodec<ByteBuf, FormDeleteRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FormDeleteRequestPacket::formId,
                    FormDeleteRequestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
