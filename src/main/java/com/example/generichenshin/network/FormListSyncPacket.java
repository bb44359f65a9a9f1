/*
 * A server-to-client snapshot of the switchable form ids plus an optional current id. A null
 * current id is carried as an absent optional, because the plain string codec cannot encode null.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client: the forms the player can switch to and the current form (null without a belt). */
public record FormListSyncPacket(List<String> forms, @Nullable String currentFormId) implements CustomPacketPayload {

    /**
     * Channel id generic_henshin:form_list_sync.
     */
    public static final Type<FormListSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_list_sync")
    );

    /**
     * Lists are written as a VarInt length followed by the strings. A present current id is
     * preceded by true, and an absent one writes only false; decoding turns empty back into null,
     * so null survives the round trip.
     */
    public static final StreamCodec<ByteBuf, FormListSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), FormListSyncPacket::forms,
                    ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), p -> Optional.ofNullable(p.currentFormId()),
                    (forms, current) -> new FormListSyncPacket(forms, current.orElse(null))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
