/*
 * A client-to-server request naming one form id; the server replies with FormSwitchResultPacket.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server: switch to a remembered form (item id). */
public record FormSwitchRequestPacket(String formId) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:form_switch_request.
     */
    public static final Type<FormSwitchRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_request")
    );

    /**
     * A single UTF-8 string of up to 32767 characters, not checked in the codec.
     */
    public static final StreamCodec<ByteBuf, FormSwitchRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FormSwitchRequestPacket::formId,
                    FormSwitchRequestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
