/*
 * Defines one item tag key, generic_henshin:enchantable/daze_belt, so other code can test whether
 * an item belongs to that tag.
 */
package com.example.generichenshin.service;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * 敕令腰带的物品 Tag（generic_henshin:enchantable/daze_belt）。
 */
public final class DazeBeltTags {

    public static final TagKey<Item> DAZE_BELT = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "enchantable/daze_belt"));

    private DazeBeltTags() {}
}
