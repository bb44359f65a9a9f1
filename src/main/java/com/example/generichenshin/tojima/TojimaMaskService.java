/*
 * Identifies the two mask items by registry id and answers whether a player holds one in the main
 * hand or wears one on HEAD. Items are resolved once through lookup and cached, so each later
 * check compares item references instead of parsing ids again.
 */
package com.example.generichenshin.tojima;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 도지마 가면 — 장비 슬롯 HEAD.
 * 이치고와 V3 두 종류.
 */
public final class TojimaMaskService {

    public static final String MASK_ICHIGO = "kamenridercraft:ichigo_mask";
    public static final String MASK_V3 = "kamenridercraft:v3_mask";

    public enum MaskKind { NONE, ICHIGO, V3 }

    /**
     * Filled lazily. An id that throws while resolving is cached as air.
     */
    private static final Map<String, Item> CACHE = new ConcurrentHashMap<>();

    private TojimaMaskService() {
    }

    private static Item lookup(String id) {
        Item item = CACHE.get(id);
        if (item == null) {
            try { item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }
            catch (Throwable ignored) { item = Items.AIR; }
            CACHE.put(id, item);
        }
        return item;
    }

    /**
     * Returns the ichigo item only.
     */
    public static Item maskItem() {
        return lookup(MASK_ICHIGO);
    }

    /**
     * Any kind other than V3, including NONE, returns the ichigo item.
     */
    public static Item maskItem(MaskKind kind) {
        return kind == MaskKind.V3 ? lookup(MASK_V3) : lookup(MASK_ICHIGO);
    }

    public static boolean isMaskItem(ItemStack stack) {
        return maskKind(stack) != MaskKind.NONE;
    }

    public static MaskKind maskKind(ItemStack stack) {
        // Null and empty stacks return NONE before any lookup, so an empty stack never matches a
        // mask id that resolved to air.
        if (stack == null || stack.isEmpty()) return MaskKind.NONE;
        Item item = stack.getItem();
        if (item == lookup(MASK_ICHIGO)) return MaskKind.ICHIGO;
        if (item == lookup(MASK_V3)) return MaskKind.V3;
        return MaskKind.NONE;
    }

    public static MaskKind maskKind(Player player) {
        return player == null ? MaskKind.NONE : maskKind(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /**
     * Both player checks are null-safe and return false for a null player.
     */
    public static boolean isHoldingMask(Player player) {
        return player != null && isMaskItem(player.getMainHandItem());
    }

    public static boolean isMaskForm(Player player) {
        return player != null && isMaskItem(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /** 가면폼 && 갑옷 슬롯(CHEST/LEGS/FEET) 빈 상태. */
    public static boolean isMaskOnly(Player player) {
        return player != null
                && isMaskForm(player)
                && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }
}
