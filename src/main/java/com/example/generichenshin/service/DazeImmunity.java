package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Daze-proof check: true if the player carries an item in the
 * {@code generic_henshin:enchantable/daze_belt} tag that has the
 * {@code generic_henshin:daze_immunity} enchantment.
 *
 * <p>Checked are the four armor slots, both hands, and every Curios inventory
 * slot. The Curios {@code curios:item_handler} capability is looked up through
 * reflection with exceptions swallowed, so the check still works without it.</p>
 */
public final class DazeImmunity {

    private static final ResourceKey<Enchantment> DAZE_IMMUNITY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("generic_henshin", "daze_immunity"));

    /** Items that can carry the daze immunity enchantment. */
    private static final TagKey<Item> BELT_TAG =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("generic_henshin", "enchantable/daze_belt"));

    /** curios:item_handler entity capability — {@link IItemHandler} over the player's Curios slots. */
    private static final EntityCapability<IItemHandler, Void> CURIOS_INVENTORY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("curios", "item_handler"), IItemHandler.class);

    private DazeImmunity() {}

    /** True if any armor slot, hand or Curios slot holds a tagged item with the immunity enchantment. */
    public static boolean hasImmunity(final Player player) {
        if (player == null) {
            return false;
        }
        // Any failure counts as "not immune", so the Daze still applies instead of the hit
        // failing.
        try {
            // Armor and hands are checked first and short-circuit, so Curios is only queried when
            // none of them grants immunity.
            if (hasImmunityOn(player.getItemBySlot(EquipmentSlot.HEAD))
                    || hasImmunityOn(player.getItemBySlot(EquipmentSlot.CHEST))
                    || hasImmunityOn(player.getItemBySlot(EquipmentSlot.LEGS))
                    || hasImmunityOn(player.getItemBySlot(EquipmentSlot.FEET))
                    || hasImmunityOn(player.getMainHandItem())
                    || hasImmunityOn(player.getOffhandItem())) {
                return true;
            }
            return curiosHasImmunity(player);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Daze: immunity check failed: {}", t.toString());
            return false;
        }
    }

    private static boolean hasImmunityOn(final ItemStack stack) {
        // The tag is checked first: the enchantment on an item outside the tag grants nothing.
        if (stack == null || stack.isEmpty() || !stack.is(BELT_TAG)) {
            return false;
        }
        for (final Object2IntMap.Entry<Holder<Enchantment>> entry
                : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            // Requires level above 0 on the matching enchantment key.
            if (entry.getIntValue() > 0 && entry.getKey().is(DAZE_IMMUNITY)) {
                return true;
            }
        }
        return false;
    }

    private static boolean curiosHasImmunity(final Player player) {
        final Object handler;
        try {
            // Looked up by reflection so that any failure, including the method being absent, just
            // yields false.
            handler = Player.class.getMethod("getCapability", EntityCapability.class).invoke(player, CURIOS_INVENTORY);
        } catch (Throwable t) {
            return false; // capability lookup unavailable — the equipment-slot scan already ran
        }
        // A null result, meaning no Curios handler on this player, fails the instanceof and counts
        // as not immune.
        if (!(handler instanceof IItemHandler itemHandler)) {
            return false;
        }
        for (int i = 0, slots = itemHandler.getSlots(); i < slots; i++) {
            if (hasImmunityOn(itemHandler.getStackInSlot(i))) {
                return true;
            }
        }
        return false;
    }
}
