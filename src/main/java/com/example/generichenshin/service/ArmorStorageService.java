package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.tojima.TojimaMaskService;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Keeps one armor snapshot per belt serial under STORAGE_ROOT in the player's persistent data, and
 * keeps summoned-out marks per serial under a separate key.
 */
public final class ArmorStorageService {
    /**
     * This key is written into player save data, so renaming it leaves every existing snapshot
     * unreachable.
     */
    public static final String STORAGE_ROOT = "GH_Armor_Storage_v1";
    private static final String KEY_HEAD = "head";
    private static final String KEY_CHEST = "chest";
    private static final String KEY_LEGS = "legs";
    private static final String SUMMONED_OUT_KEY = "GH_Summoned_Out";
    private static final String CYCLE_FLAG_KEY = "GH_Storage_Cycle_Flag";

    private static CompoundTag persistent(ServerPlayer player) {
        return player.getPersistentData();
    }

    private ArmorStorageService() {
    }

    public static boolean hasStoredArmor(ServerPlayer player, String serial) {
        if (serial == null || serial.isEmpty()) return false;
        CompoundTag store = persistent(player).getCompound(STORAGE_ROOT);
        return store.contains(serial);
    }

    public static boolean hasStorageCycle(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        // getUnsafe gives the live tag without copying, so this method only reads from it.
        CompoundTag tag = data.getUnsafe();
        return tag != null && tag.getBoolean(CYCLE_FLAG_KEY);
    }

    public static void markStorageCycle(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return;
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        // The tag is copied and then set back as a new CustomData rather than edited in place, so
        // the component on the belt actually changes.
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        tag.putBoolean(CYCLE_FLAG_KEY, true);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Store a COMPLETE set of armor (3 pieces) worn on the body into the per-serial storage bucket,
     * then remove it from the player. The belt's serial is the storage index.
     * Returns null on success or a failure component.
     */
    public static Component storeWornArmor(ServerPlayer player, Item expectedBeltItem) {
        // A Tojima mask-form player cannot store armor while in mask form
        if (TojimaMaskService.isMaskForm(player)) {
            return Component.translatable("message.generic_henshin.tojima_take_off_first");
        }
        if (!ArmorService.isWearingFullArmor(player, expectedBeltItem)) {
            GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: NOT wearing full armor, belt={}",
                    BuiltInRegistries.ITEM.getKey(expectedBeltItem));
            return Component.translatable("message.generic_henshin.armor_incomplete");
        }
        String serial = beltSerial(player);
        if (serial == null) {
            GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: no belt on FEET");
            return Component.translatable("message.generic_henshin.no_belt");
        }
        HolderLookup.Provider reg = player.level().registryAccess();
        CompoundTag armorStore = persistent(player).getCompound(STORAGE_ROOT);

        // If this serial already has a stored snapshot, return the OLD snapshot to the bag
        // instead of silently overwriting it.
        if (armorStore.contains(serial)) {
            // The old snapshot goes to the bag before the new one replaces it under the same
            // serial at the put below, so no pieces are lost.
            returnSnapshotToBag(player, armorStore.getCompound(serial), reg, "overwrite");
        }

        // Copy all three pieces, then clear them from the player.
        CompoundTag tag = new CompoundTag();
        // The pieces are saved while still worn and cleared only after the store is written, so a
        // failure here leaves the armor on the player.
        tag.put(KEY_HEAD, saveStack(player.getItemBySlot(EquipmentSlot.HEAD), reg));
        tag.put(KEY_CHEST, saveStack(player.getItemBySlot(EquipmentSlot.CHEST), reg));
        tag.put(KEY_LEGS, saveStack(player.getItemBySlot(EquipmentSlot.LEGS), reg));

        armorStore.put(serial, tag);
        // getCompound hands back a detached empty tag when the root is absent, so this put is what
        // persists the first snapshot. The same holds for every write-back of armorStore and the
        // summoned-out tag.
        persistent(player).put(STORAGE_ROOT, armorStore);
        // This log runs before the slots are cleared, so it reports the pieces that were just
        // stored.
        GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: OK, serial={}, head={}, chest={}, legs={}",
                serial,
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.HEAD).getItem()),
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.CHEST).getItem()),
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.LEGS).getItem()));

        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        player.getInventory().setChanged();
        // Syncs the emptied slots to the client's open menu.
        player.containerMenu.broadcastChanges();

        // Flag the belt as having gone through a storage cycle.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
            markStorageCycle(belt);
        }

        // Stored armor is no longer summoned out
        clearSummonedOut(player, serial);
        return null;
    }

    /**
     * Summon the stored armor: move the 3 stored pieces onto the player. Returns null if ok.
     * <p>Guards:
     *   - if a target armor slot already holds a DIFFERENT item, refuse,
     *   - if the stored snapshot is short any piece, its remaining pieces return to the bag
     *     and the snapshot is discarded.</p>
     */
    public static Component summonStoredArmor(ServerPlayer player, Item beltItem) {
        if (TojimaMaskService.isMaskForm(player)) {
            return Component.translatable("message.generic_henshin.tojima_take_off_first");
        }
        String serial = beltSerial(player);
        if (serial == null) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: no belt on FEET");
            return Component.translatable("message.generic_henshin.no_belt");
        }
        CompoundTag armorStore = persistent(player).getCompound(STORAGE_ROOT);
        if (!armorStore.contains(serial)) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: serial={} NOT stored", serial);
            return Component.translatable("message.generic_henshin.missing_full_armor");
        }
        CompoundTag tag = armorStore.getCompound(serial);
        HolderLookup.Provider reg = player.level().registryAccess();

        // Extract the snapshot pieces first and verify completeness. An incomplete snapshot is
        // returned to the bag and discarded, and the summon fails.
        ItemStack head = loadStack(tag.getCompound(KEY_HEAD), reg);
        ItemStack chest = loadStack(tag.getCompound(KEY_CHEST), reg);
        ItemStack legs = loadStack(tag.getCompound(KEY_LEGS), reg);
        // Completeness is checked before any slot is touched. The broken snapshot is also removed,
        // so it cannot fail again on every summon.
        if (head.isEmpty() || chest.isEmpty() || legs.isEmpty()) {
            GenericHenshinMod.LOGGER.info(
                    "[GH] summonStoredArmor: snapshot broken (empty piece), serial={} -> return pieces + discard", serial);
            returnSnapshotToBag(player, tag, reg, "broken");
            armorStore.remove(serial);
            persistent(player).put(STORAGE_ROOT, armorStore);
            clearSummonedOut(player, serial);
            return Component.translatable("message.generic_henshin.missing_full_armor");
        }

        Item head0 = KrcCompat.getBeltHelmet(beltItem);
        Item chest0 = KrcCompat.getBeltChestplate(beltItem);
        Item legs0 = KrcCompat.getBeltLeggings(beltItem);
        // A missing mapping fails before anything changes, and the snapshot stays stored.
        if (head0 == null || chest0 == null || legs0 == null) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: belt armor mapping null, belt={}",
                    BuiltInRegistries.ITEM.getKey(beltItem));
            return Component.translatable("message.generic_henshin.no_belt");
        }

        // Refuse if a slot is occupied by a DIFFERENT item.
        if (!canPlace(player, EquipmentSlot.HEAD, head0))
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(head0));
        if (!canPlace(player, EquipmentSlot.CHEST, chest0))
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest0));
        if (!canPlace(player, EquipmentSlot.LEGS, legs0))
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs0));

        // If the SAME item sits in a slot, move it to the bag first.
        prepareSlot(player, EquipmentSlot.HEAD, head0);
        prepareSlot(player, EquipmentSlot.CHEST, chest0);
        prepareSlot(player, EquipmentSlot.LEGS, legs0);

        player.setItemSlot(EquipmentSlot.HEAD, head);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.LEGS, legs);

        // consume storage entry
        armorStore.remove(serial);
        persistent(player).put(STORAGE_ROOT, armorStore);

        clearSummonedOut(player, serial);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: OK (moved out, storage cleared), serial={}", serial);
        return null;
    }

    /**
     * If there is stored armor under the worn belt's serial, summon it, then hand over the form
     * weapon and play the transform line. Returns true when this was handled.
     */
    public static boolean summonStoredIfAny(ServerPlayer player, ItemStack belt,
                                            String formId, String weaponVariant) {
        String serial = beltSerial(player);
        if (!hasStoredArmor(player, serial)) return false;
        // A false result does not always mean nothing changed. A broken snapshot has already been
        // returned to the bag and discarded by the time this returns.
        Component fail = summonStoredArmor(player, belt.getItem());
        if (fail != null) return false; // corrupted/blocked -> normal flow takes over
        WeaponService.giveFormWeapon(player, serial, formId);
        PenaltyService.maybePlayTransformLine(player);
        return true;
    }

    /** Is this serial's armor currently marked as summoned out? */
    public static boolean isSummonedOut(ServerPlayer player, String serial) {
        // A null or empty serial is treated as never marked. The mark and clear methods below
        // ignore it too.
        if (serial == null || serial.isEmpty()) return false;
        CompoundTag out = persistent(player).getCompound(SUMMONED_OUT_KEY);
        return out.contains(serial);
    }

    /** Mark this serial's armor as summoned out. */
    public static void markSummonedOut(ServerPlayer player, String serial) {
        if (serial == null || serial.isEmpty()) return;
        CompoundTag out = persistent(player).getCompound(SUMMONED_OUT_KEY);
        out.putBoolean(serial, true);
        persistent(player).put(SUMMONED_OUT_KEY, out);
    }

    /** Remove the summoned-out mark for this serial. */
    public static void clearSummonedOut(ServerPlayer player, String serial) {
        if (serial == null || serial.isEmpty()) return;
        CompoundTag out = persistent(player).getCompound(SUMMONED_OUT_KEY);
        if (out.contains(serial)) {
            out.remove(serial);
            persistent(player).put(SUMMONED_OUT_KEY, out);
        }
    }

    /**
     * Armor guard for the belt worn on the feet:
     *   - no snapshot stored for the belt's serial -> clear its summoned-out mark;
     *   - snapshot stored AND the player wears the belt's full armor set -> return the snapshot
     *     to the bag and discard it;
     *   - otherwise -> do nothing.
     */
    public static void checkArmorMissing(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return;
        String serial = KrcCompat.ensureBeltSerial(belt);
        if (serial == null || serial.isEmpty()) return;

        CompoundTag armorStore = persistent(player).getCompound(STORAGE_ROOT);
        if (!armorStore.contains(serial)) {
            // No snapshot -> not a stored form; nothing to do.
            clearSummonedOut(player, serial);
            return;
        }

        // A snapshot exists and the player wears the SAME form's armor -> move the snapshot
        // to the bag and remove it from storage.
        Item helm = KrcCompat.getBeltHelmet(belt.getItem());
        Item chest = KrcCompat.getBeltChestplate(belt.getItem());
        Item legs = KrcCompat.getBeltLeggings(belt.getItem());
        // If the belt has no full mapping, nothing happens and the snapshot stays stored.
        if (helm != null && chest != null && legs != null) {
            boolean wearingSameFormArmor =
                    player.getItemBySlot(EquipmentSlot.HEAD).is(helm)
                            && player.getItemBySlot(EquipmentSlot.CHEST).is(chest)
                            && player.getItemBySlot(EquipmentSlot.LEGS).is(legs);
            // The stored pieces go to the bag so the form exists only once, as the worn set.
            if (wearingSameFormArmor) {
                HolderLookup.Provider reg = player.level().registryAccess();
                returnSnapshotToBag(player, armorStore.getCompound(serial), reg, "wearing-while-stored");
                armorStore.remove(serial);
                persistent(player).put(STORAGE_ROOT, armorStore);
                clearSummonedOut(player, serial);
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                GenericHenshinMod.LOGGER.info(
                    "[GH] armorGuard: snapshot + worn same set -> snapshot returned to bag, serial={}",
                    serial);
            }
            return;
        }
    }

    private static String beltSerial(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Returns null when the feet slot is empty or holds no belt. Callers treat that as "no
        // belt".
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        return KrcCompat.ensureBeltSerial(belt);
    }

    private static CompoundTag saveStack(ItemStack stack, HolderLookup.Provider reg) {
        // A non-empty stack saves as a compound, and callers only reach here with worn armor.
        return (CompoundTag) stack.save(reg);
    }

    private static ItemStack loadStack(CompoundTag tag, HolderLookup.Provider reg) {
        // A missing piece reads back as an empty tag and becomes EMPTY. parseOptional likewise
        // yields EMPTY for an entry it cannot read, which the completeness check then catches.
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.parseOptional(reg, tag);
    }

    // --------- safe equipping --------------------------------------------------

    /** Slot holds nothing, or already holds the same item (we may replace it by moving out). */
    private static boolean canPlace(ServerPlayer player, EquipmentSlot slot, Item target) {
        ItemStack cur = player.getItemBySlot(slot);
        return cur.isEmpty() || cur.is(target);
    }

    /**
     * Free a slot so we can overwrite it. Empty -> done. Same item -> move the old stack to the
     * bag (dropped only if the bag is full). A DIFFERENT item must have been rejected earlier by
     * {@link #canPlace} — returns false here and leaves the slot untouched.
     */
    private static boolean prepareSlot(ServerPlayer player, EquipmentSlot slot, Item target) {
        ItemStack cur = player.getItemBySlot(slot);
        if (cur.isEmpty()) return true;
        // Only reached if canPlace was skipped. A different item is left in the slot.
        if (!canPlace(player, slot, target)) return false;
        // The stack is copied before the slot is emptied, so the bag receives a stack that no
        // longer belongs to the slot.
        ItemStack old = cur.copy();
        player.setItemSlot(slot, ItemStack.EMPTY);
        giveToBagOrDrop(player, old);
        GenericHenshinMod.LOGGER.info(
                "[GH] summonStoredArmor: slot {} had same item, moved to bag first", slot.getName());
        return true;
    }

    /** Deposit a snapshot's pieces into the player's bag (drop only if the bag is full). */
    private static void returnSnapshotToBag(ServerPlayer player, CompoundTag tag,
                                            HolderLookup.Provider reg, String why) {
        if (tag == null || tag.isEmpty()) return;
        // This count is only used in the log. Empty pieces are skipped, so a broken snapshot
        // returns fewer than three.
        int returned = 0;
        for (String key : new String[]{KEY_HEAD, KEY_CHEST, KEY_LEGS}) {
            ItemStack piece = loadStack(tag.getCompound(key), reg);
            if (!piece.isEmpty()) {
                giveToBagOrDrop(player, piece);
                returned++;
            }
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        GenericHenshinMod.LOGGER.info("[GH] armorStorage: returned {} snapshot piece(s) to bag ({})",
                returned, why);
    }

    private static void giveToBagOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        // Inventory.add shrinks the stack it is given, so the caller's stack is copied first.
        // Whatever is left in rem after a partial add is what gets dropped.
        ItemStack rem = stack.copy();
        if (!player.getInventory().add(rem) && !rem.isEmpty()) {
            net.minecraft.world.entity.item.ItemEntity ent = new net.minecraft.world.entity.item.ItemEntity(
                    player.level(), player.getX(), player.getY() + 1.0, player.getZ(), rem);
            // A delay of 20 ticks, one second, keeps the full inventory from trying to pick the
            // item straight back up.
            ent.setPickUpDelay(20);
            player.level().addFreshEntity(ent);
            GenericHenshinMod.LOGGER.info("[GH] armorStorage: bag full -> dropped on ground: {}",
                    BuiltInRegistries.ITEM.getKey(rem.getItem()));
        }
    }

    private static Component itemName(Item item) {
        return Component.translatable(item.getDescriptionId());
    }
}
