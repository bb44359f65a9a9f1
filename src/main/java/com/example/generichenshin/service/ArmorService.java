/*
 * Puts the three armor pieces registered for a belt onto a player's head, chest and legs slots,
 * and takes them off again. Public entry points return null on success and a translatable message
 * otherwise, though an equip lock from PenaltyService also yields null with no message.
 * summonArmor fills empty slots and creates any piece the inventory lacks. The inventory routes
 * only move pieces the player already carries, and equipFromInventory first tries the belt's
 * stored armor. After changing slots successfully, the methods here mark the inventory changed and
 * broadcast the open menu so the client sees the new equipment.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.tojima.TojimaMaskService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ArmorService {

    private ArmorService() {}

    /**
     * ベルト登録フォームのアーマーを装備スロットへ補完する。
     * すでに同じアーマーを着ている個所はスキップ。
     * 不足しているアーマーはインベントリから検索して装備し、
     * 見つからない場合は新しく作成して装備する。
     */
    public static Component summonArmor(ServerPlayer player, Item belt) {
        // 戦力低下中は変身不可
        if (PenaltyService.isEquipLocked(player)) return null;
        // 冨島マスク変身中はアーマー変身をできなくする
        if (TojimaMaskService.isMaskForm(player)) {
            return Component.translatable("message.generic_henshin.tojima_take_off_first");
        }
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        // Each piece must resolve from the belt; if any is null, no slot is touched.
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        // 既に他フォームを装着している場合は「変身不可」エラーを出す。
        if (!canUseSlot(player, EquipmentSlot.HEAD, helmet)) {
            // All three slots pass this check before any is filled, so one blocked slot leaves the
            // others as they were; a slot that already holds the same piece counts as usable.
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
        }
        if (!canUseSlot(player, EquipmentSlot.CHEST, chest)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest));
        }
        if (!canUseSlot(player, EquipmentSlot.LEGS, legs)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs));
        }
        // 全スロットが空 or 同フォームの場合のみ装備する
        equipIfEmpty(player, EquipmentSlot.HEAD, helmet);
        // After the checks above, each slot here is either empty and gets a piece, or already
        // wears it and is left alone.
        equipIfEmpty(player, EquipmentSlot.CHEST, chest);
        equipIfEmpty(player, EquipmentSlot.LEGS, legs);
        // Marking the inventory changed and broadcasting the menu sends the moved and shrunk
        // stacks to the client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return null;
    }

    /** 3スロットとも装着済みか */
    public static boolean isWearingFullArmor(ServerPlayer player, Item belt) {
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        // The null checks come first, so a belt without a full set reads as not wearing, whatever
        // the slots hold.
        return helmet != null && chest != null && legs != null
                && isSlotWearing(player, EquipmentSlot.HEAD, helmet)
                && isSlotWearing(player, EquipmentSlot.CHEST, chest)
                && isSlotWearing(player, EquipmentSlot.LEGS, legs);
    }

    /**
     * ベルト登録フォームのアーマーを装備から外し、インベントリへ戻す。
     * インベントリが満杯の場合は真上(足元+5ブロック)にドロップ。
     */
    public static void unequipArmorToInventory(ServerPlayer player, Item belt) {
        // A null piece never matches a filled slot in isSlotWearing, so slots holding other items,
        // or slots for a belt with a missing piece, are left on.
        if (isSlotWearing(player, EquipmentSlot.HEAD, KrcCompat.getBeltHelmet(belt)))
            unequipSlot(player, EquipmentSlot.HEAD);
        if (isSlotWearing(player, EquipmentSlot.CHEST, KrcCompat.getBeltChestplate(belt)))
            unequipSlot(player, EquipmentSlot.CHEST);
        if (isSlotWearing(player, EquipmentSlot.LEGS, KrcCompat.getBeltLeggings(belt)))
            unequipSlot(player, EquipmentSlot.LEGS);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * インベントリのアーマーを直接装備する。
     * ベルトにストレージ保存済みのアーマーがあればそちらを優先して取り出す。
     * 取り出せない場合はインベントリから装備し、不足があればエラーを返す。
     */
    public static Component equipFromInventory(ServerPlayer player, Item belt) {
        if (PenaltyService.isEquipLocked(player)) return null;
        if (TojimaMaskService.isMaskForm(player)) {
            return Component.translatable("message.generic_henshin.tojima_take_off_first");
        }
        // ストレージベルトならストレージ経路を試す
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        // The storage route keys on the serial of whatever belt is worn in the feet slot; a null
        // serial or nothing stored skips it.
        if (!beltStack.isEmpty() && KrcCompat.isBelt(beltStack.getItem())) {
            String serial = KrcCompat.ensureBeltSerial(beltStack);
            if (serial != null && ArmorStorageService.hasStoredArmor(player, serial)) {
                // A non-null result from the storage route is not returned; the plain route runs
                // instead and supplies its own result.
                if (ArmorStorageService.summonStoredArmor(player, belt) == null) {
                    return null; // 成功
                }
            }
        }
        // 通常（バラバラ）装備
        return equipFromInventoryPlain(player, belt);
    }

    /** ストレージを使わないスロット直装備 */
    private static Component equipFromInventoryPlain(ServerPlayer player, Item belt) {
        // These guards repeat equipFromInventory's, so equipFromInventoryChecked, which does not
        // check the mask form itself, still gets the mask check.
        if (PenaltyService.isEquipLocked(player)) return null;
        if (TojimaMaskService.isMaskForm(player)) {
            return Component.translatable("message.generic_henshin.tojima_take_off_first");
        }
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        Component err;
        // Slots fill in head, chest, legs order and stop at the first missing piece; earlier slots
        // stay equipped and the broadcast below is skipped.
        err = equipSlotFromInventory(player, EquipmentSlot.HEAD, helmet); if (err != null) return err;
        err = equipSlotFromInventory(player, EquipmentSlot.CHEST, chest); if (err != null) return err;
        err = equipSlotFromInventory(player, EquipmentSlot.LEGS, legs);   if (err != null) return err;
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return null;
    }

    /** 事前スロットブロック判定でエラーを返してから装備する版 */
    public static Component equipFromInventoryChecked(ServerPlayer player, Item belt) {
        // Unlike equipFromInventoryPlain, this refuses before moving anything when a slot holds a
        // different item, instead of swapping that item out.
        if (PenaltyService.isEquipLocked(player)) return null;
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        if (!canUseSlot(player, EquipmentSlot.HEAD, helmet)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
        }
        if (!canUseSlot(player, EquipmentSlot.CHEST, chest)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest));
        }
        if (!canUseSlot(player, EquipmentSlot.LEGS, legs)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs));
        }
        return equipFromInventoryPlain(player, belt);
    }

    /** スロットが空の時だけ装備する。インベントリに無ければ新しく作成する。 */
    private static void equipIfEmpty(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack current = player.getItemBySlot(slot);
        if (!current.isEmpty()) return; // 既に装着済みならスキップ
        ItemStack inInv = findInInventory(player.getInventory(), item);
        // With no copy carried, a new piece is created, so summonArmor succeeds even with an empty
        // inventory.
        if (!inInv.isEmpty()) {
            ItemStack copy = inInv.copy();
            // Only one item leaves the found stack: a stack of 3 helmets becomes 1 worn and 2 left
            // in the inventory.
            copy.setCount(1);
            player.setItemSlot(slot, copy);
            inInv.shrink(1);
        } else {
            // インベントリに無ければフレッシュに作成して装備
            player.setItemSlot(slot, new ItemStack(item));
        }
    }

    private static boolean isSlotWearing(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack current = player.getItemBySlot(slot);
        return !current.isEmpty() && current.getItem() == item;
    }

    /**
     * Unlike isSlotWearing, an empty slot passes here; only a different item blocks.
     */
    private static boolean canUseSlot(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack current = player.getItemBySlot(slot);
        return current.isEmpty() || current.getItem() == item;
    }

    private static void unequipSlot(ServerPlayer player, EquipmentSlot slot) {
        ItemStack current = player.getItemBySlot(slot);
        if (current.isEmpty()) return;
        // On success the slot is cleared; otherwise a copy is dropped five blocks above the
        // player's feet and the slot is cleared, so the slot ends empty in both cases.
        if (player.getInventory().add(current)) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        } else {
            // インベントリ満杯は真上にドロップ
            ItemEntity drop = new ItemEntity(
                    player.level(),
                    player.getX(), player.getY() + 5, player.getZ(),
                    current.copy());
            player.level().addFreshEntity(drop);
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /** インベントリからアイテムを探して装備スロットへ移す。見つからなければエラーを返す */
    private static Component equipSlotFromInventory(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack current = player.getItemBySlot(slot);
        if (!current.isEmpty() && current.getItem() == item) return null; // 既に正しく装着済みならスキップ
        ItemStack inInv = findInInventory(player.getInventory(), item);
        if (inInv.isEmpty()) {
            return Component.translatable("message.generic_henshin.missing_armor", itemName(item));
        }
        // The copy is taken before unequipSlot runs, which may add the worn item to the inventory;
        // inInv still refers to the stack found above, and it is shrunk only after the new piece
        // is set.
        ItemStack copy = inInv.copy();
        copy.setCount(1);
        // A different item worn in the slot goes to the bag, or is dropped above when the bag is full.
        unequipSlot(player, slot);
        player.setItemSlot(slot, copy);
        inInv.shrink(1);
        return null;
    }

    /**
     * Returns the first matching stack itself, not a copy, so the callers' shrink calls remove the
     * item from the inventory; ItemStack.EMPTY signals no match.
     */
    private static ItemStack findInInventory(Inventory inv, Item item) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == item) return s;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Built from the description id so the message shows the piece's name in the client's
     * language.
     */
    private static Component itemName(Item item) {
        return Component.translatable(item.getDescriptionId());
    }
}
