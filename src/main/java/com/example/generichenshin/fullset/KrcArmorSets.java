/*
 * Builds a cached map from an item-path base to the matching head, "troso" and legs items in the
 * kamenridercraft namespace by scanning the item registry on first use. It then answers count,
 * listing and per-entity match queries from that map. Every public method calls ensureLoaded
 * first, so the registry must already be filled before the first call, and the map is never
 * rebuilt afterwards.
 */
package com.example.generichenshin.fullset;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 解析 kamenridercraft 的全套护甲（头盔 head + 胸甲 troso + 护腿 legs，item id 为 {base}head/troso/legs）。
 * <p>在运行期扫描物品注册表，建成 base→套件映射。
 */
public final class KrcArmorSets {
    /**
     * Holds three pieces that share one base: for base "x" they are the items at paths xhead,
     * xtroso and xlegs.
     */
    public static final class Set3 {
        public final String base;
        public final Item head, chest, legs;

        Set3(String base, Item head, Item chest, Item legs) {
            this.base = base;
            this.head = head;
            this.chest = chest;
            this.legs = legs;
        }
    }

    /**
     * Stays null until loading finishes; volatile so the lock-free null check in ensureLoaded sees
     * a fully built map, whose order follows registry iteration.
     */
    private static volatile Map<String, Set3> sets;
    private static volatile int defined;

    private KrcArmorSets() {}

    /** 解析映射（扫注册表），后续调用只读缓存。 */
    public static void ensureLoaded() {
        // Fast path without locking once loaded; the second check inside the lock stops two
        // threads from both building the map.
        if (sets != null) return;
        synchronized (KrcArmorSets.class) {
            if (sets != null) return;
            Map<String, Set3> m = new LinkedHashMap<>();
            for (Item head : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(head);
                if (!"kamenridercraft".equals(id.getNamespace())) continue;
                String path = id.getPath();
                if (!path.endsWith("head")) continue;
                // Drops the four characters of "head", so "fooxhead" gives base "foox"; a path
                // that is exactly "head" gives an empty base.
                String base = path.substring(0, path.length() - 4);
                Item chest = find(base + "troso");
                Item legs = find(base + "legs");
                // A helmet lacking either counterpart forms no set and is skipped.
                if (chest == null || legs == null) continue;
                m.put(base, new Set3(base, head, chest, legs));
            }
            // Written before the volatile write of sets, so any reader that sees a non-null sets
            // also sees this count.
            defined = m.size();
            sets = m; // 发布
        }
    }

    private static Item find(String path) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
        // Treats both null and the air item as absent, since a registry lookup of an unknown id
        // can yield air.
        return (item == null || item == Items.AIR) ? null : item;
    }

    public static int count() {
        ensureLoaded();
        return defined;
    }

    public static Collection<Set3> all() {
        ensureLoaded();
        return sets.values();
    }

    /** 头、胸、腿三个槽位恰好是同一套件时返回该套件，否则返回 null。 */
    public static Set3 match(LivingEntity entity) {
        ensureLoaded();
        ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack legs = entity.getItemBySlot(EquipmentSlot.LEGS);
        // Any empty slot means no match, without scanning the sets.
        if (head.isEmpty() || chest.isEmpty() || legs.isEmpty()) return null;
        for (Set3 s : sets.values()) {
            // Items are compared by reference; the first set in map order whose three items all
            // match is returned.
            if (s.head == head.getItem() && s.chest == chest.getItem() && s.legs == legs.getItem()) return s;
        }
        return null;
    }
}
