package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class WeaponService {
    /**
     * Maps each player to cache key and snapshot stack, mirroring the persisted base64 entries.
     */
    private static final Map<UUID, Map<String, ItemStack>> formWeaponStacks = new ConcurrentHashMap<>();
    /**
     * Holds the inventory slots where summoned weapons were last placed; it is a lookup hint only.
     */
    private static final Map<UUID, Set<Integer>> summonedSlotCache = new ConcurrentHashMap<>();

    private WeaponService() {}

    /** True if the stack is a KRC-summoned weapon whose recorded form and belt (where present)
     *  match the given belt+form. Any mismatch means it is not ours. */
    private static boolean isFormWeapon(ItemStack stack, String serial, String formId) {
        if (!KrcCompat.isSummonedWeapon(stack)) return false;
        String f = KrcCompat.getSummonedFormId(stack);
        // A stack with no recorded form or serial counts as matching.
        if (f != null && !formId.equals(f)) return false;
        String s = KrcCompat.getSummonedBeltSerial(stack);
        if (s != null && !serial.equals(s)) return false;
        return true;
    }

    /** True only if the summoned-weapon stack belongs to the given belt serial
     *  (or carries no belt serial at all). */
    private static boolean isCurrentBeltSummoned(ItemStack stack, String serial) {
        if (!KrcCompat.isSummonedWeapon(stack)) return false;
        String weaponSerial = KrcCompat.getSummonedBeltSerial(stack);
        // Form is not checked here, so weapons of any form of this belt match.
        return weaponSerial == null || serial.equals(weaponSerial);
    }

    public static void swapWeaponsForForm(ServerPlayer player, String serial, String previousFormId, String targetFormId) {
        // When the form does not change, nothing happens. A null previous form always leads to
        // weapons being given.
        if (previousFormId != null && previousFormId.equals(targetFormId)) return;
        giveFormWeapon(player, serial, targetFormId);
    }

    public static void giveFormWeapon(ServerPlayer player, String serial, String formId) {
        if (serial == null || formId == null) return;
        try {
            // Recall dropped summoned weapons of the current serial whose form is this form or unknown.
            recallNearbySummoned(player, serial, formId);

            // Remove all KRC-summoned weapons of the current belt from inventory and hands.
            rememberAndRemoveAllSummoned(player, serial);


            // Removal and recall above run even when this form has no mapping and the method
            // returns below.
            java.util.List<String> ids = HenshinConfig.weaponMappings().get(formId);
            // Same-type weapon rebind: if the currently held main-hand item is of the same
            // type as a broken summoned weapon for this form, bind it instead of summoning a new one.
            String brokenHint = null;
            ItemStack held = player.getMainHandItem();
            // Only a plain held item is rebound, and only when it is in this form's mapping and
            // flagged broken for (belt, form, item). Its flag is cleared, so the broken check in
            // the loop below lets that id through.
            if (!held.isEmpty() && !KrcCompat.isSummonedWeapon(held)) {
                String heldId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                if (ids != null && ids.contains(heldId)
                        && HenshinConfig.isWeaponBrokenForForm(serial, formId, heldId)) {
                    KrcCompat.markSummoned(held, formId, serial);
                    storeWeapon(player, serial, formId, heldId, false, held);
                    HenshinConfig.clearWeaponBrokenForForm(serial, formId, heldId);
                    brokenHint = heldId;
                    GenericHenshinMod.LOGGER.info("WeaponBind: {} belt {} weapon {} rebound with new same-type weapon", player.getName().getString(), serial, heldId);
                }
            }

            if (ids == null || ids.isEmpty()) return;

            // Duplicate ids in the mapping mean extra copies. For example, ["a","a","b"] gives
            // order [a, b] with a=2 and b=1. The first copy of each id is a main-hand copy and
            // later copies are offhand copies, so a yields one main and one offhand weapon, and b
            // yields one main-hand weapon.
            Map<String, Integer> counts = new java.util.HashMap<>();
            java.util.List<String> order = new java.util.ArrayList<>();
            for (String s : ids) {
                if (s == null || s.isEmpty()) continue;
                if (!counts.containsKey(s)) { order.add(s); counts.put(s, 0); }
                counts.put(s, counts.get(s) + 1);
            }
            // The rebound weapon is already in hand, so one copy fewer needs to be given.
            if (brokenHint != null && counts.containsKey(brokenHint)) {
                // If the mapping is just ["a"] and a was rebound, a drops to 0 here and the loop
                // below gives nothing more for a.
                counts.put(brokenHint, counts.get(brokenHint) - 1);
            }
            for (String id : order) {
                int wantCount = counts.get(id);
                // A still-broken id gets no weapon at all, neither stored nor new. The player is
                // warned at most once a minute per item.
                if (HenshinConfig.isWeaponBrokenForForm(serial, formId, id)) {
                    GenericHenshinMod.LOGGER.info("WeaponBroken: {} belt {} form {} weapon {} still broken, skipped", player.getName().getString(), serial, formId, id);
                    notifyWeaponBroken(player, id);
                    continue;
                }
                for (int i = 0; i < wantCount; i++) {
                    // The rebound weapon is the main-hand copy; the copies left for its id are offhand ones.
                    boolean isOffhand = i > 0 || id.equals(brokenHint);
                    ItemStack stored = loadStoredWeapon(player, serial, formId, id, isOffhand);
                    // A missing or undecodable stored copy falls back to a fresh summon.
                    if (stored == null || stored.isEmpty()) {
                        if (isOffhand) {
                            // No stored copy: summon a fresh one.
                            summonWeaponOffhand(player, id, formId, serial);
                        } else {
                            summonWeapon(player, id, formId, serial);
                        }
                        continue;
                    }
                    if (!KrcCompat.isSummonedWeapon(stored)) { KrcCompat.markSummoned(stored, formId, serial); }
                    if (isOffhand) {
                        placeOffhandWeapon(player, stored);
                    } else {
                        placeWeapon(player, stored);
                    }
                }
            }
        } catch (Throwable t) {
            // The catch keeps a failure from reaching the caller. Weapons already removed or
            // stored by then stay that way.
            GenericHenshinMod.LOGGER.warn("giveFormWeapon failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onWeaponDestroy(PlayerDestroyItemEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            ItemStack ori = event.getOriginal();
            String id = BuiltInRegistries.ITEM.getKey(ori.getItem()).toString();
            // getOriginal is the stack as it was before it broke.
            if (KrcCompat.isSummonedWeapon(ori)) {
                // Mark per (belt, form, item) when the form is known, otherwise per (belt, item).
                String serial = KrcCompat.getSummonedBeltSerial(ori);
                String formId = KrcCompat.getSummonedFormId(ori);
                // A summoned weapon that carries no belt serial is not recorded as broken.
                if (serial != null) {
                    if (formId != null) {
                        HenshinConfig.markWeaponBrokenForForm(serial, formId, id);
                    } else {
                        HenshinConfig.markWeaponBroken(serial, id);
                    }
                    GenericHenshinMod.LOGGER.info("WeaponBroken: {} belt {} form {} summoned weapon {} broken (hold same item and re-henshin to rebind)", player.getName().getString(), serial, formId, id);
                }
            } else {
                // A non-summoned item triggers a purge only when it is a belt that carries a
                // serial.
                String serial = KrcCompat.beltSerialOrNull(ori);
                if (serial != null && KrcCompat.isBelt(ori.getItem())) {
                    HenshinConfig.purgeBelt(
                            player.getUUID(), serial, KrcCompat.getRiderName(ori.getItem()));
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("WeaponBroken check failed: {}", t.toString());
        }
    }

    /** Snapshot every KRC-summoned stack for this player at logout. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoggedOutSnapshot(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST priority makes this snapshot run ahead of this event's lower-priority handlers.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        try {
            snapshotAllSummoned(sp);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("logout weapon snapshot failed: {}", t.toString());
        }
    }

    /** Load persisted last_form.json entries when the server starts. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            HenshinConfig.loadLastForm();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("load last_form.json failed: {}", t.toString());
        }
    }

    /** Dedup actionbar warnings for broken weapons (per player+item, 60 seconds). */
    private static final Map<String, Long> BROKEN_NOTIFY_AT =
            new ConcurrentHashMap<>();

    /** Tell the player (actionbar) that a broken weapon for this form was not re-summoned. */
    private static void notifyWeaponBroken(ServerPlayer player, String weaponId) {
        try {
            String dedupKey = player.getUUID() + "|" + weaponId;
            long now = player.level().getGameTime();
            Long last = BROKEN_NOTIFY_AT.get(dedupKey);
            // Game time counts ticks at 20 per second, so 20 * 60 = 1200 ticks gives the 60-second
            // window.
            if (last != null && now - last < 20L * 60) return;
            // The map is emptied wholesale past 512 keys to bound its size. After that, any
            // warning may show again before its window ends.
            if (BROKEN_NOTIFY_AT.size() > 512) BROKEN_NOTIFY_AT.clear();
            BROKEN_NOTIFY_AT.put(dedupKey, now);

            // Try to show the localized item name instead of the raw resource id.
            ResourceLocation rl = ResourceLocation.tryParse(weaponId);
            // When the id does not parse, the raw string is shown.
            String id = rl == null ? weaponId : rl.getPath();
            Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
            net.minecraft.network.chat.MutableComponent msg = net.minecraft.network.chat.Component.literal("武器已破碎：");
            if (item == null) {
                msg.append(id);
            } else {
                msg.append(new ItemStack(item).getHoverName());
            }
            msg.append(net.minecraft.network.chat.Component.literal("｜手持同一把武器，本形态先解除变身再重新变身"));
            player.displayClientMessage(msg, true);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("notifyWeaponBroken failed: {}", t.toString());
        }
    }

    public static void captureWeapon(ServerPlayer player, String serial, String formId) {
        if (serial == null) return;
        // Every summoned weapon of the belt is removed and stored, whatever its form.
        rememberAndRemoveAllSummoned(player, serial);
    }

    /** Scans the entire inventory, removes all KRC-summoned weapons of the given belt, remembers them. */
    private static void rememberAndRemoveAllSummoned(ServerPlayer player, String serial) {
        java.util.ArrayList<ItemStack> mainStacks = new java.util.ArrayList<>();
        java.util.ArrayList<ItemStack> offhandStacks = new java.util.ArrayList<>();
        var inv = player.getInventory();

        // The slot cache is only a hint. Each cached slot is checked and then forgotten whether it
        // matched or not, and the full scan below still finds anything the cache missed.
        Set<Integer> cached = summonedSlotCache.get(player.getUUID());
        if (cached != null) {
            for (Integer slot : new java.util.ArrayList<>(cached)) {
                if (slot != null && slot >= 0 && slot < inv.getContainerSize()) {
                    ItemStack s = inv.getItem(slot);
                    if (isCurrentBeltSummoned(s, serial)) {
                        if (slot == 40) { offhandStacks.add(s); } else { mainStacks.add(s); }
                        inv.setItem(slot, ItemStack.EMPTY);
                    }
                }
                cached.remove(slot);
            }
            if (cached.isEmpty()) summonedSlotCache.remove(player.getUUID());
        }

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (isCurrentBeltSummoned(stack, serial)) {
                if (i == 40) { offhandStacks.add(stack); } else { mainStacks.add(stack); }
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // The main hand is the selected hotbar slot and the offhand is slot 40, so the scan above
        // normally clears both. These checks catch anything still left in hand.
        ItemStack main = player.getMainHandItem();
        if (isCurrentBeltSummoned(main, serial)) {
            mainStacks.add(main);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack off = player.getOffhandItem();
        if (isCurrentBeltSummoned(off, serial)) {
            offhandStacks.add(off);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }

        // A stack with no recorded form was removed above but is not remembered here, so it is
        // gone after this call.
        for (ItemStack stack : mainStacks) {
            String fId = KrcCompat.getSummonedFormId(stack);
            if (fId == null) continue;
            storeWeapon(player, serial, fId, itemIdOf(stack), false, stack);
        }
        for (ItemStack stack : offhandStacks) {
            String fId = KrcCompat.getSummonedFormId(stack);
            if (fId == null) continue;
            storeWeapon(player, serial, fId, itemIdOf(stack), true, stack);
        }
    }

    /** Move items that are not this belt's summoned weapons from the hands into the inventory, dropping them if it is full. */
    private static void moveHandNonSummonedToInventory(ServerPlayer player, String serial) {
        ItemStack main = player.getMainHandItem();
        if (!main.isEmpty() && !isCurrentBeltSummoned(main, serial)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // add may take only part of the stack; whatever it could not take is dropped.
            if (!player.getInventory().add(main)) player.drop(main, false);
        }
        ItemStack off = player.getOffhandItem();
        if (!off.isEmpty() && !isCurrentBeltSummoned(off, serial)) {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(off)) player.drop(off, false);
        }
    }

    private static void removeFormWeapon(ServerPlayer player, String serial, String formId) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Matches are deleted here, not stored.
            if (isFormWeapon(s, serial, formId)) inv.setItem(i, ItemStack.EMPTY);
        }
        ItemStack main = player.getMainHandItem();
        if (isFormWeapon(main, serial, formId)) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ItemStack off = player.getOffhandItem();
        if (isFormWeapon(off, serial, formId)) player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    private static void placeWeapon(ServerPlayer player, ItemStack stack) {
        var inv = player.getInventory();
        ItemStack main = player.getMainHandItem();
        if (main.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The main-hand item sits in the selected hotbar slot, so its index is inv.selected.
            summonedSlotCache.computeIfAbsent(player.getUUID(), k -> new java.util.HashSet<>()).add(inv.selected);
            return;
        }
        if (!inv.add(stack)) { player.drop(stack, false); return; }
        // recordSummonedSlot matches by identity. If add merged the stack into another one, no
        // slot is recorded, and the full scan in rememberAndRemoveAllSummoned still finds it.
        recordSummonedSlot(player, stack);
    }

    /** Place an offhand duplicate (dual-wield). Only one offhand slot; extras go to inventory. */
    private static void placeOffhandWeapon(ServerPlayer player, ItemStack stack) {
        var inv = player.getInventory();
        ItemStack off = player.getOffhandItem();
        if (off.isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, stack);
            recordSummonedSlot(player, stack);
            return;
        }
        // A missing serial on the new stack becomes "", which matches only offhand weapons that
        // carry no serial. The replaced offhand stack goes to the inventory.
        if (KrcCompat.isSummonedWeapon(off) && isCurrentBeltSummoned(off, KrcCompat.getSummonedBeltSerial(stack) == null ? "" : KrcCompat.getSummonedBeltSerial(stack))) {
            // Replace an existing summoned offhand weapon of the same belt
            player.setItemInHand(InteractionHand.OFF_HAND, stack);
            recordSummonedSlot(player, stack);
            if (!inv.add(off)) player.drop(off, false);
            return;
        }
        if (!inv.add(stack)) { player.drop(stack, false); return; }
        recordSummonedSlot(player, stack);
    }

    private static void recordSummonedSlot(ServerPlayer player, ItemStack stack) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i) == stack) {
                summonedSlotCache.computeIfAbsent(player.getUUID(), k -> new java.util.HashSet<>()).add(i);
                break;
            }
        }
    }

    private static void summonWeapon(ServerPlayer player, String itemId, String formId, String serial) {
        try {
            // parse throws on a malformed id; the catch logs it and nothing is given.
            ResourceLocation rl = ResourceLocation.parse(itemId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            // For an unknown id the item registry returns its default item rather than null, hence
            // the comparison with the default key.
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", itemId); return;
            }
            ItemStack s = new ItemStack(item);
            KrcCompat.markSummoned(s, formId, serial);
            placeWeapon(player, s);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeapon failed for {}: {}", itemId, t.toString());
        }
    }

    /** Summon a fresh offhand copy when no stored snapshot is available for a secondary copy. */
    private static void summonWeaponOffhand(ServerPlayer player, String itemId, String formId, String serial) {
        try {
            ResourceLocation rl = ResourceLocation.parse(itemId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", itemId); return;
            }
            ItemStack s = new ItemStack(item);
            KrcCompat.markSummoned(s, formId, serial);
            placeOffhandWeapon(player, s);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeaponOffhand failed for {}: {}", itemId, t.toString());
        }
    }

    /**
     * Bind the items held in main hand and offhand as the weapons of (serial, formId).
     * Returns the bound item ids joined by commas, or CLEARED_MARK when nothing in hand was
     * bindable and the stored binding for this form was cleared instead.
     */
    public static String saveCurrentFormWeapons(ServerPlayer player, String serial, String formId) {
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        // External items and summoned weapons of this form are bindable;
        // summoned weapons of another serial or form are not.
        ItemStack mainWeapon = pickSaveable(mainHand, serial, formId);
        ItemStack offWeapon = pickSaveable(offHand, serial, formId);

        if (mainWeapon == null && offWeapon == null) {
            // Nothing bindable in hands: wipe any stored binding for this (serial, form) only.
            clearFormWeapon(player, serial, formId);
            // This marker lets callers tell a cleared binding apart from a comma-joined list of
            // bound ids.
            return CLEARED_MARK;
        }

        // Clear the hands being bound and remove this form's summoned weapons from the inventory,
        // then bind main + offhand (weapons from another serial or another form are left alone).
        if (mainWeapon != null) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (offWeapon != null) player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        removeFormWeapon(player, serial, formId);

        java.util.List<String> ids = new java.util.ArrayList<>();
        if (mainWeapon != null) {
            // Only one item is bound; the rest of a larger hand stack goes back below.
            ItemStack main = mainWeapon.copy();
            main.setCount(1);
            KrcCompat.markSummoned(main, formId, serial);
            player.setItemInHand(InteractionHand.MAIN_HAND, main);
            if (serial != null) storeWeapon(player, serial, formId, itemIdOf(main), false, main);
            ids.add(BuiltInRegistries.ITEM.getKey(main.getItem()).toString());
        }
        if (offWeapon != null) {
            ItemStack off = offWeapon.copy();
            off.setCount(1);
            KrcCompat.markSummoned(off, formId, serial);
            player.setItemInHand(InteractionHand.OFF_HAND, off);
            if (serial != null) storeWeapon(player, serial, formId, itemIdOf(off), true, off);
            ids.add(BuiltInRegistries.ITEM.getKey(off.getItem()).toString());
        }
        for (ItemStack rest : new ItemStack[] {mainWeapon, offWeapon}) {
            if (rest == null || rest.getCount() <= 1) continue;
            rest.shrink(1);
            if (!player.getInventory().add(rest)) player.drop(rest, false);
        }
        if (!ids.isEmpty()) {
            // The mapping is keyed by form alone, so it applies to every belt using this form,
            // while stored stacks are per belt. The same item in both hands gives ["x","x"], which
            // giveFormWeapon reads as one main-hand copy plus one offhand copy.
            HenshinConfig.setWeaponMapping(formId, ids);
        }
        return String.join(",", ids);
    }

    /** Cleared marker returned by saveCurrentFormWeapons when hands held nothing bindable. */
    public static final String CLEARED_MARK = "__CLEARED__";

    /** A non-empty hand stack is bindable unless it is a KRC-summoned weapon of another serial or form. */
    private static ItemStack pickSaveable(ItemStack stack, String serial, String formId) {
        if (stack == null || stack.isEmpty()) return null;
        // A null or empty stack is never bindable.
        if (!KrcCompat.isSummonedWeapon(stack)) return stack;                // external gear
        if (isFormWeapon(stack, serial, formId)) return stack;               // ours for this form
        return null;                                                         // another serial's or form's summoned weapon
    }

    /** Clear any stored KRC weapon binding for exactly (serial, formId) and remove its copies from the
     *  player's inventory and hands. Items from OTHER serials/forms are left untouched. */
    private static void clearFormWeapon(ServerPlayer player, String serial, String formId) {
        if (serial == null || formId == null) return;
        String uuid = player.getUUID().toString();
        // The trailing "|" keeps form "f" from also matching the keys of form "f2".
        String prefix = uuid + "|" + serial + "|" + formId + "|";
        // Legacy keys carry no item id: uuid|serial|form, plus "|off" for the offhand copy.
        String legacy = uuid + "|" + serial + "|" + formId;
        var formMap = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        for (String mk : new java.util.ArrayList<>(formMap.keySet())) {
            if (mk.startsWith(prefix)) formMap.remove(mk);
        }
        formMap.remove(legacy);
        formMap.remove(legacy + "|off");
        // Also wipe persisted per-item keys and the legacy single-key for this same (serial, form).
        for (String k : HenshinConfig.formWeaponKeysWithPrefix(prefix)) {
            HenshinConfig.removeFormWeaponB64(k);
        }
        HenshinConfig.removeFormWeaponB64(legacy);
        HenshinConfig.removeFormWeaponB64(legacy + "|off");
        // Clearing the mapping for this form affects all belts, not only this serial.
        HenshinConfig.setWeaponMapping(formId, null);
        removeFormWeapon(player, serial, formId);
    }

    private static String itemIdOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static String key(UUID uuid, String serial, String formId) {
        return uuid + "|" + serial + "|" + formId;
    }

    /** Per-item cache key (for multi-weapon forms). */
    private static String key(UUID uuid, String serial, String formId, String itemId, boolean offhand) {
        // Example keys are uuid|S|F|ns:item for the main-hand copy and uuid|S|F|ns:item|off for
        // the offhand copy.
        return uuid + "|" + serial + "|" + formId + "|" + itemId + (offhand ? "|off" : "");
    }

    /** Store a weapon snapshot in memory + persist a NBT B64 copy keyed by item id. */
    private static void storeWeapon(ServerPlayer player, String serial, String formId, String itemId, boolean offhand, ItemStack stack) {
        if (serial == null || formId == null || itemId == null || itemId.isEmpty()) return;
        if (stack == null || stack.isEmpty()) return;
        String k = key(player.getUUID(), serial, formId, itemId, offhand);
        // The cache keeps its own copy, so later changes to the live stack do not alter the
        // snapshot.
        formWeaponStacks.computeIfAbsent(player.getUUID(), m -> new ConcurrentHashMap<>()).put(k, stack.copy());
        // A failed NBT save is only logged, and the in-memory copy above still stands until the
        // player's entries are cleared.
        try {
            var tag = (net.minecraft.nbt.CompoundTag) stack.save(player.registryAccess());
            var baos = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.writeCompressed(tag, baos);
            HenshinConfig.setFormWeaponB64(k,
                    java.util.Base64.getEncoder().encodeToString(baos.toByteArray()));
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("storeWeapon nbt failed for {}: {}", itemId, t.toString());
        }
    }

    private static ItemStack decodeStoredWeapon(ServerPlayer player, String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        try {
            var is = new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(b64));
            // The decompressed tag is capped at 2097152 bytes (2 MiB). A larger or corrupt entry
            // returns null and is treated as no stored copy.
            var tag = net.minecraft.nbt.NbtIo.readCompressed(is, net.minecraft.nbt.NbtAccounter.create(2097152L));
            ItemStack out = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            return out.isEmpty() ? null : out;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("loadStoredWeapon decode failed: {}", t.toString());
            return null;
        }
    }

    /**
     * Load a cached stored weapon by item id, migrating legacy single-key stores on first hit.
     * Returns null only when neither a per-item nor a matching legacy copy exists.
     */
    private static ItemStack loadStoredWeapon(ServerPlayer player, String serial, String formId, String itemId, boolean offhand) {
        var formMap = formWeaponStacks.computeIfAbsent(player.getUUID(), m -> new ConcurrentHashMap<>());
        String k = key(player.getUUID(), serial, formId, itemId, offhand);
        ItemStack s = formMap.get(k);
        // A copy is returned so the caller can place it without touching the cached snapshot.
        if (s != null && !s.isEmpty()) return s.copy();
        // per-item persisted NBT
        ItemStack fromNbt = decodeStoredWeapon(player, HenshinConfig.getFormWeaponB64(k));
        if (fromNbt != null) {
            formMap.put(k, fromNbt.copy());
            return fromNbt;
        }
        // legacy single-key migration (only if the stored id matches)
        String legacy = key(player.getUUID(), serial, formId) + (offhand ? "|off" : "");
        ItemStack migrated = decodeStoredWeapon(player, HenshinConfig.getFormWeaponB64(legacy));
        if (migrated == null) return null;
        if (itemId != null && !itemId.equals(itemIdOf(migrated))) return null;
        HenshinConfig.removeFormWeaponB64(legacy);
        // write under the new per-item key
        storeWeapon(player, serial, formId, itemId, offhand, migrated);
        formMap.put(k, migrated.copy());
        return migrated;
    }

    /** Single-key lookup by formId, optionally suffixed with "|off" for the offhand copy. */
    private static ItemStack loadStoredWeapon(ServerPlayer player, String serial, String formId) {
        if (serial == null || formId == null) return null;
        boolean offhand = formId.endsWith("|off");
        // The "|off" suffix is 4 characters long, so "F|off" gives base "F".
        String base = offhand ? formId.substring(0, formId.length() - 4) : formId;
        String prefix = key(player.getUUID(), serial, base) + "|";
        var formMap = formWeaponStacks.get(player.getUUID());
        if (formMap != null) {
            // ConcurrentHashMap iteration order is unspecified, so when several items are stored
            // for one form, any one of them may be returned.
            for (var e : formMap.entrySet()) {
                String ek = e.getKey();
                if (ek.startsWith(prefix) && ek.endsWith("|off") == offhand) {
                    ItemStack v = e.getValue();
                    if (v != null && !v.isEmpty()) return v.copy();
                }
            }
        }
        // persisted per-item keys for the base formId
        for (String pk : HenshinConfig.formWeaponKeysWithPrefix(prefix)) {
            if (pk.endsWith("|off") != offhand) continue;
            ItemStack s = decodeStoredWeapon(player, HenshinConfig.getFormWeaponB64(pk));
            if (s != null) return s;
        }
        // As a last resort, this reads the legacy key built from formId as passed, with any "|off"
        // suffix included.
        return decodeStoredWeapon(player, HenshinConfig.getFormWeaponB64(key(player.getUUID(), serial, formId)));
    }

    // ===== weapon binding helpers =====

    /** Snapshot every KRC-summoned stack in this player's inventory and hands and on the nearby ground,
     *  and persist its NBT. */
    public static void snapshotAllSummoned(ServerPlayer player) {
        try {
            var inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                // Slot 40 is the offhand slot. The hand checks below store the same stacks again
                // under the same keys.
                snapshotOne(player, inv.getItem(i), i == 40);
            }
            snapshotOne(player, player.getMainHandItem(), false);
            snapshotOne(player, player.getOffhandItem(), true);
            // summoned weapons lying on the ground nearby
            var level = player.level();
            if (level instanceof ServerLevel serverLevel) {
                // Weapons lying on the ground within 8 blocks are stored as main-hand copies.
                net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(8.0);
                for (net.minecraft.world.entity.item.ItemEntity ie : serverLevel.getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class, box,
                        e -> e != null && e.isAlive() && KrcCompat.isSummonedWeapon(e.getItem()))) {
                    snapshotOne(player, ie.getItem(), false);
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("snapshotAllSummoned failed: {}", t.toString());
        }
    }

    private static void snapshotOne(ServerPlayer player, ItemStack stack, boolean offhand) {
        if (stack == null || stack.isEmpty()) return;
        if (!KrcCompat.isSummonedWeapon(stack)) return;
        String serial = KrcCompat.getSummonedBeltSerial(stack);
        String formId = KrcCompat.getSummonedFormId(stack);
        if (serial == null || formId == null) return;
        storeWeapon(player, serial, formId, itemIdOf(stack), offhand, stack);
    }

    /**
     * Pull dropped summoned weapons of this serial (and of this form, or without a form) back to the
     * player before re-summoning.
     */
    private static void recallNearbySummoned(ServerPlayer player, String serial, String formId) {
        try {
            var level = player.level();
            if (!(level instanceof ServerLevel serverLevel)) return;
            net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(16.0);
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = serverLevel.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, box,
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        ItemStack s = e.getItem();
                        if (s.isEmpty() || !KrcCompat.isSummonedWeapon(s)) return false;
                        String ser = KrcCompat.getSummonedBeltSerial(s);
                        // Only drops carrying exactly this serial are recalled, and drops with no
                        // serial stay where they are. A drop with no form is accepted.
                        if (ser == null || !ser.equals(serial)) return false;
                        if (formId != null) {
                            String f = KrcCompat.getSummonedFormId(s);
                            if (f != null && !f.equals(formId)) return false;
                        }
                        return true;
                    });
            if (drops.isEmpty()) return;
            int recalled = 0;
            for (net.minecraft.world.entity.item.ItemEntity ie : drops) {
                // The stack is copied before the entity is discarded, so the stored stack is not
                // shared with the removed entity. It is stored, not placed: the stored copy is the
                // one handed out, so a full inventory cannot drop it beside a second copy.
                ItemStack s = ie.getItem().copy();
                ie.discard();
                snapshotOne(player, s, false);
                recalled++;
            }
            GenericHenshinMod.LOGGER.info("WeaponRecall: {} recalled {} dropped summoned weapon(s) for serial {}",
                    player.getName().getString(), recalled, serial);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("recallNearbySummoned failed: {}", t.toString());
        }
    }

    /** Clear KRC summoned weapons dropped in-world that belong to a different serial (on belt switch). */
    public static void clearNearbyForeignSummoned(ServerPlayer player, String currentSerial) {
        try {
            if (currentSerial == null) return;
            var level = player.level();
            if (!(level instanceof ServerLevel serverLevel)) return;
            net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(16.0);
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = serverLevel.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, box,
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        ItemStack s = e.getItem();
                        if (s.isEmpty() || !KrcCompat.isSummonedWeapon(s)) return false;
                        String ser = KrcCompat.getSummonedBeltSerial(s);
                        // Drops with no serial are left alone. Foreign drops are deleted, not
                        // returned to anyone.
                        return ser != null && !ser.equals(currentSerial);
                    });
            if (drops.isEmpty()) return;
            int cleared = 0;
            for (net.minecraft.world.entity.item.ItemEntity ie : drops) {
                ie.discard();
                cleared++;
            }
            GenericHenshinMod.LOGGER.info("WeaponCleanup: {} cleared {} foreign summoned weapon(s) on belt switch -> {}",
                    player.getName().getString(), cleared, currentSerial);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("clearNearbyForeignSummoned failed: {}", t.toString());
        }
    }

    public static void clearPlayer(UUID id) {
        // Only memory is cleared here. Persisted NBT copies remain and are read again by
        // loadStoredWeapon.
        formWeaponStacks.remove(id);
        summonedSlotCache.remove(id);
    }

    public static void clearAll() {
        formWeaponStacks.clear();
        summonedSlotCache.clear();
    }
}
