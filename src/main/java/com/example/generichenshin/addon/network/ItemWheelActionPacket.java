/*
 * Client-to-server payload carrying a wheel action name and a list index, written as a UTF-8
 * string followed by a var-int.
 */
package com.example.generichenshin.addon.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server wheel action: "save", "use" or "delete", with the index into the synced list. */
public record ItemWheelActionPacket(String action, int index) implements CustomPacketPayload {

    /**
     * The channel id uses the item wheel namespace rather than MODID; client and server must use
     * the same id.
     */
    public static final Type<ItemWheelActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "action")
    );

    /**
     * The order of pairs in composite is the wire order. The index is not range-checked when
     * decoded; the server's use handler compares it against the stored list.
     */
    public static final StreamCodec<ByteBuf, ItemWheelActionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemWheelActionPacket::action,
                    ByteBufCodecs.VAR_INT, ItemWheelActionPacket::index,
                    ItemWheelActionPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
