// Stand-in for Minecraft's recipe: ingredients and a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * Record here; in the game, an interface.
 */
public record Recipe(List<Ingredient> ingredients, ItemStack result) {
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    public List<Ingredient> getIngredients() { return ingredients; }
}
