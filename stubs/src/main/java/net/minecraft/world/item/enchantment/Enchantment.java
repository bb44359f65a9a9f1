// Stand-in for Minecraft's data-driven enchantment: its description and the items it supports.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, String supportedItems, int maxLevel) {}
