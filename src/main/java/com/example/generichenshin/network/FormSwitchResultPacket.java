/*
 * A server-to-client reply to a form switch: a success flag and a text message, where the message
 * is empty on success.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: result of a form switch request; message is plain text (empty on success). */
public record FormSwitchResultPacket(boolean success, String message) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:form_switch_result.
     */
    public static final Type<FormSwitchResultPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_result")
    );

    /**
     * Writes a one-byte boolean and then the string; message must not be null, because STRING_UTF8
     * has no null form, so an empty string is sent instead.
     */
    public static final StreamCodec<ByteBuf, FormSwitchResultPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FormSwitchResultPacket::success,
                    ByteBufCodecs.STRING_UTF8, FormSwitchResultPacket::message,
                    FormSwitchResultPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
