/*
 * Server-to-client payload holding the wheel's form id and the decoded stacks, kept in the
 * server's list order so client positions match the indices sent back in action packets.
 */
package com.example.generichenshin.addon.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Server-to-client: the wheel list of the player's current form, in server order. */
public record ItemWheelSyncPacket(String formId, List<ItemStack> items) implements CustomPacketPayload {

    public static final Type<ItemWheelSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "sync")
    );

    /**
     * A registry-aware buffer is needed because item stacks are encoded with registry data. The
     * optional list codec also writes empty stacks, so list positions do not shift.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemWheelSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemWheelSyncPacket::formId,
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, ItemWheelSyncPacket::items,
                    ItemWheelSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
