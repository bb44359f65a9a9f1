/*
 * Registers the two item wheel payloads and runs the server side of the wheel. Action packets are
 * moved onto the server thread and dispatched by handle, and every recognised action ends in a
 * sync that sends the stored list for the player's current wheel key. The key is the form id plus
 * the variant, and both are "none" when the player is not transformed. SYNCED holds the last key
 * sent to each player. The tick handler compares it every 10 ticks, which covers first login
 * because a player without an entry never matches.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.ItemWheelConfig;
import com.example.generichenshin.addon.ItemWheelData;
import com.example.generichenshin.addon.SavedItemEntry;
import com.example.generichenshin.addon.client.ItemWheelClient;
import com.example.generichenshin.compat.KrcCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Item wheel payloads, the server side of save/use/delete, and the list sync: the client list
 * follows the player's current form (wheel key: current form id + the belt's rider name).
 */
public final class ItemWheelNetwork {
    /** Last synced "form|variant" per player. */
    private static final Map<UUID, String> SYNCED = new ConcurrentHashMap<>();

    private ItemWheelNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; client and server must register the same version string.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ItemWheelActionPacket.TYPE, ItemWheelActionPacket.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Only server players are handled; any other player from the context is
                    // ignored.
                    if (context.player() instanceof ServerPlayer sp) handle(sp, payload.action(), payload.index());
                }));
        registrar.playToClient(ItemWheelSyncPacket.TYPE, ItemWheelSyncPacket.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ItemWheelClient.receiveSync(payload.formId(), payload.items())));
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The config is reloaded first, and the world folder is set before load so the data comes
        // from the world being started.
        ItemWheelConfig.reload();
        ItemWheelData.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        ItemWheelData.load();
        // Clearing the map makes every player look unsynced, so each one gets a fresh list after a
        // restart within the same process.
        SYNCED.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Removes both the player's wheel data in memory and the sync key, so the next login
            // triggers a full resync.
            ItemWheelData.clearPlayer(sp);
            SYNCED.remove(sp.getUUID());
        }
    }

    // 登录后与形态变化时重发列表
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The check runs only on ticks that are multiples of 10. For example, a form change at
        // tickCount 31 is sent at tick 40, and a player with no SYNCED entry is always sent a
        // list.
        if (event.getEntity() instanceof ServerPlayer sp && sp.tickCount % 10 == 0
                && !(formId(sp) + "|" + variant(sp)).equals(SYNCED.get(sp.getUUID()))) {
            sync(sp);
        }
    }

    private static void handle(ServerPlayer sp, String action, int index) {
        // When the wheel is disabled, every action is dropped without a sync.
        if (!ItemWheelConfig.isEnabled()) return;
        String form = formId(sp);
        String variant = variant(sp);
        switch (action) {
            case "save" -> {
                ItemStack held = sp.getMainHandItem();
                // An empty main hand saves nothing but still syncs. If addItem refuses the item,
                // the player sees the full message together with the configured per-form limit.
                if (!held.isEmpty() && !ItemWheelData.addItem(sp, form, variant, held)) {
                    sp.displayClientMessage(Component.translatable("message.generic_henshin_item_wheel.full",
                            ItemWheelConfig.getMaxSavedPerForm()), true);
                }
            }
            case "delete" -> ItemWheelData.removeItem(sp, form, variant, index);
            case "use" -> use(sp, form, variant, index);
            // An unrecognised action string returns before the sync.
            default -> { return; }
        }
        // Recognised actions always resync, even when they changed nothing, so the client list
        // stays aligned with server indices.
        sync(sp);
    }

    /** Uses a copy of the saved stack as if held in the main hand; the changed copy is saved back. */
    private static void use(ServerPlayer sp, String form, String variant, int index) {
        List<SavedItemEntry> list = ItemWheelData.getList(sp, form, variant);
        // The index comes from the client, so it is checked against the server's own list for the
        // same key.
        if (index < 0 || index >= list.size()) return;
        String itemId = list.get(index).itemId;
        // 按道具计冷却
        if (ItemWheelData.isOnCooldown(sp, form, variant, itemId)) {
            sp.displayClientMessage(Component.translatable("message.generic_henshin_item_wheel.cooldown"), true);
            return;
        }
        ItemStack stack = ItemWheelData.loadStack(sp, list.get(index));
        if (stack.isEmpty()) return;
        // The Item is captured before use because using the stack can consume it; it is used later
        // for the cooldown effect.
        Item item = stack.getItem(); // 用完最后一个后 stack 读作空气
        ItemStack held = sp.getMainHandItem();
        // The real held stack is swapped out so the item's normal use logic acts on the saved
        // copy; it is put back after use.
        sp.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Runs the same server path as a right-click with the main hand.
        sp.gameMode.useItem(sp, sp.level(), stack, InteractionHand.MAIN_HAND);
        // 需要持续使用的道具（食物、药水）立即用完
        if (sp.isUsingItem() && sp.getUseItem() == stack) {
            // finishUsingItem can return a different stack, for example a container left behind,
            // so the hand is set to its result before it is read back.
            sp.setItemInHand(InteractionHand.MAIN_HAND, stack.finishUsingItem(sp.level(), sp));
            sp.stopUsingItem();
        }
        // Read from the hand rather than from stack, because use may have replaced the held stack
        // altogether.
        ItemStack after = sp.getMainHandItem();
        sp.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The saved entry is replaced with the stack as it stands after use, so used-up durability
        // or count is kept.
        ItemWheelData.updateEntry(sp, form, variant, index, after);
        ItemWheelData.setCooldown(sp, form, variant, itemId);
        ItemWheelData.applyCooldownEffect(sp, item);
    }

    private static void sync(ServerPlayer sp) {
        String form = formId(sp);
        String variant = variant(sp);
        // The key is recorded before sending, so the tick check sees this player as up to date.
        SYNCED.put(sp.getUUID(), form + "|" + variant);
        List<ItemStack> items = new ArrayList<>();
        // Entries are decoded in stored order, so list position equals the index used by later
        // actions.
        for (SavedItemEntry e : ItemWheelData.getList(sp, form, variant)) items.add(ItemWheelData.loadStack(sp, e));
        PacketDistributor.sendToPlayer(sp, new ItemWheelSyncPacket(form, items));
    }

    /** Form item in the belt's slot 1 while transformed, else "none". */
    private static String formId(ServerPlayer sp) {
        // Reads the form item from slot 1 of the item in the feet slot; if not transformed, or if
        // the lookup returns null, the result is "none".
        String id = KrcCompat.isTransformed(sp) ? KrcCompat.getFormItemId(sp.getItemBySlot(EquipmentSlot.FEET), 1) : null;
        return id == null ? "none" : id;
    }

    /** The belt's rider name: one form item can serve several belts. */
    private static String variant(ServerPlayer sp) {
        // The variant is also "none" when not transformed, so an untransformed player always has
        // the key "none|none".
        String name = KrcCompat.isTransformed(sp) ? KrcCompat.getRiderName(sp.getItemBySlot(EquipmentSlot.FEET).getItem()) : null;
        return name == null ? "none" : name;
    }
}
