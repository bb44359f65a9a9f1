/*
 * Keeps each player's saved item lists, keyed by player UUID, form id and variant, and stores
 * every item as Base64 of compressed NBT inside one pretty-printed JSON file under the world
 * directory. setWorldDir must run before load or flush, or both do nothing. Every change calls
 * markDirty, which arms a 40-tick countdown; onServerTick counts it down and then flushes, and
 * server stop forces a last flush. A second, memory-only map holds cooldown end times keyed also
 * by action, and clearPlayer drops a player's entries from it.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemWheelData {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Gson needs this captured generic type so that the lists come back as SavedItemEntry objects
     * rather than untyped maps.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, List<SavedItemEntry>>>() {}.getType();
    /**
     * The outer map is concurrent, but the lists inside are plain ArrayLists, so every mutator
     * below synchronizes on the list itself.
     */
    private static final Map<String, List<SavedItemEntry>> DATA = new ConcurrentHashMap<>();
    /**
     * Values are absolute level game times (ticks) at which the cooldown ends, not remaining
     * durations.
     */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();
    private static Path dataPath;
    private static boolean dirty;
    private static int saveDelayTicks;
    private ItemWheelData() {}
    public static void setWorldDir(Path dir) { dataPath = dir.resolve("generic_henshin_item_wheel").resolve("items.json"); }
    public static void load() {
        // Clearing first means a missing or unreadable file leaves empty data rather than entries
        // from a previously loaded world.
        DATA.clear();
        if (dataPath == null || !Files.exists(dataPath)) return;
        try {
            Map<String, List<SavedItemEntry>> loaded = GSON.fromJson(Files.readString(dataPath, StandardCharsets.UTF_8), MAP_TYPE);
            // Gson returns null for an empty file, so nothing is added in that case.
            if (loaded != null) DATA.putAll(loaded);
        } catch (Exception exception) {
            LOGGER.warn("Failed to load item wheel data: {}", exception.toString());
        }
    }
    public static synchronized void flush() {
        if (!dirty || dataPath == null) return;
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(DATA), StandardCharsets.UTF_8);
            // The flag is cleared only after a successful write. A failed write is retried only on
            // the next markDirty countdown or at server stop, because the tick countdown has
            // already reached zero.
            dirty = false;
        } catch (IOException exception) {
            LOGGER.warn("Failed to save item wheel data: {}", exception.toString());
        }
    }
    /**
     * Each change restarts the 40-tick delay, so a burst of changes produces one write, 40 ticks
     * after the last change.
     */
    public static void markDirty() { dirty = true; saveDelayTicks = 40; }
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The countdown is decremented only while positive. For example, markDirty sets 40, and
        // the 40th following tick brings it to 0 and flushes.
        if (saveDelayTicks > 0 && --saveDelayTicks <= 0 && dirty) flush();
    }
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) { flush(); }

    private static String key(ServerPlayer player, String formId, String variant) {
        // Format "uuid|form|variant". clearPlayer relies on the UUID being the first segment of
        // the matching cooldown keys.
        return player.getUUID() + "|" + formId + "|" + variant;
    }

    public static List<SavedItemEntry> getList(ServerPlayer player, String formId, String variant) {
        // Even a pure read stores an empty list for a new key, and that list is then included in
        // the JSON on the next flush.
        return DATA.computeIfAbsent(key(player, formId, variant), k -> new ArrayList<>());
    }

    public static boolean addItem(ServerPlayer player, String formId, String variant, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (id == null || id.equals("minecraft:air")) return false;

        String b64 = toBase64(player, stack);
        if (b64 == null) return false;

        List<SavedItemEntry> items = getList(player, formId, variant);
        synchronized (items) {
            // An entry with the same item id is replaced in place, keeping its slot, and does not
            // count against the per-form limit.
            for (int i = 0; i < items.size(); i++) {
                if (id.equals(items.get(i).itemId)) {
                    items.set(i, new SavedItemEntry(id, b64));
                    markDirty();
                    return true;
                }
            }
            int max = ItemWheelConfig.getMaxSavedPerForm();
            // The limit from config applies only when a new item id would be appended.
            if (items.size() >= max) return false;
            items.add(new SavedItemEntry(id, b64));
            markDirty();
            return true;
        }
    }

    public static boolean removeItem(ServerPlayer player, String formId, String variant, int index) {
        List<SavedItemEntry> items = getList(player, formId, variant);
        synchronized (items) {
            if (index < 0 || index >= items.size()) return false;
            items.remove(index);
            markDirty();
            return true;
        }
    }

    public static boolean removeItemById(ServerPlayer player, String formId, String variant, String itemId) {
        List<SavedItemEntry> items = getList(player, formId, variant);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                // Only the first entry with a matching id is removed, and null entries are
                // skipped.
                if (items.get(i) != null && itemId.equals(items.get(i).itemId)) {
                    items.remove(i);
                    markDirty();
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean updateEntry(ServerPlayer player, String formId, String variant, int index, ItemStack stack) {
        // A negative index is rejected before getList, so no empty list is created for that key.
        if (stack == null || stack.isEmpty() || index < 0) return false;
        List<SavedItemEntry> items = getList(player, formId, variant);
        synchronized (items) {
            if (index < 0 || index >= items.size()) return false;
            String b64 = toBase64(player, stack);
            if (b64 == null) return false;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            items.set(index, new SavedItemEntry(id, b64));
            markDirty();
            return true;
        }
    }

    public static ItemStack loadStack(ServerPlayer player, SavedItemEntry entry) {
        if (entry == null || entry.b64 == null) return ItemStack.EMPTY;
        try {
            byte[] bytes = Base64.getDecoder().decode(entry.b64);
            // The NBT read is capped at a 2 MiB (2097152-byte) quota, and exceeding it throws into
            // the catch below.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(2097152L));
            // parse yields an empty Optional for data it cannot decode, which becomes
            // ItemStack.EMPTY, the same result as a decode exception.
            return ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
        } catch (Exception exception) {
            LOGGER.warn("Failed to load saved item {}: {}", entry.itemId, exception.toString());
            return ItemStack.EMPTY;
        }
    }

    private static String toBase64(ServerPlayer player, ItemStack stack) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Any exception here, including a failed cast of the saved tag, makes toBase64 return
            // null, and its callers then report failure.
            NbtIo.writeCompressed((CompoundTag) stack.save(player.registryAccess()), baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception exception) {
            LOGGER.warn("Failed to serialize item {}: {}", stack, exception.toString());
            return null;
        }
    }

    public static boolean isOnCooldown(ServerPlayer player, String formId, String variant, String action) {
        Long until = COOLDOWNS.get(cooldownKey(player, formId, variant, action));
        // A missing key means no cooldown. For example, with an end time of 5100, the action is
        // blocked through game time 5099.
        return until != null && player.serverLevel().getGameTime() < until;
    }

    public static void setCooldown(ServerPlayer player, String formId, String variant, String action) {
        int cd = ItemWheelConfig.getCooldownTicks();
        // Example: a config value of 100 at game time 5000 stores 5100.
        COOLDOWNS.put(cooldownKey(player, formId, variant, action), player.serverLevel().getGameTime() + cd);
    }

    public static void applyCooldownEffect(ServerPlayer player, Item item) {
        int min = ItemWheelConfig.getCooldownTicks();
        int remaining = 0;
        // Reads the item's remaining vanilla cooldown through reflection; falls back to 0 on failure
        try {
            Field tickCount = ItemCooldowns.class.getDeclaredField("tickCount");
            tickCount.setAccessible(true);
            // tickCount is the cooldown tracker's own tick counter, which endTime is measured
            // against, so the level game time is not used here.
            int tick = ((Number) tickCount.get(player.getCooldowns())).intValue();
            Field cooldowns = ItemCooldowns.class.getDeclaredField("cooldowns");
            cooldowns.setAccessible(true);
            Object instance = ((Map<?, ?>) cooldowns.get(player.getCooldowns())).get(item);
            if (instance != null) {
                Field endTime = instance.getClass().getDeclaredField("endTime");
                endTime.setAccessible(true);
                remaining = Math.max(0, ((Number) endTime.get(instance)).intValue() - tick);
            }
        } catch (Throwable ignored) {}
        // The effect lasts at least the configured cooldown. For example, endTime 250 and tick 200
        // give a remaining time of 50; with a minimum of 100, the duration is 100.
        int dur = Math.max(min, remaining);
        // If the effect id is not registered, no effect is applied and no error is raised.
        var opt = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
        // Amplifier 0, not ambient, with particles and the HUD icon shown.
        if (opt.isPresent()) player.addEffect(new MobEffectInstance(opt.get(), dur, 0, false, true, true));
    }

    private static String cooldownKey(ServerPlayer player, String formId, String variant, String action) {
        return player.getUUID() + "|" + formId + "|" + variant + "|" + action;
    }

    public static void clearPlayer(ServerPlayer player) {
        String prefix = player.getUUID() + "|";
        // Only cooldowns are removed; the player's saved item lists in DATA are untouched.
        COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
