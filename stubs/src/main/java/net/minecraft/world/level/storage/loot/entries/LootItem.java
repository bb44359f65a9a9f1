// Stand-in for Minecraft's item loot entry: an item with a weight and its functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem {
    private final Item item;
    private final int weight;
    private final List<LootItemFunction> functions;

    public LootItem(Item item, int weight, List<LootItemFunction> functions) {
        this.item = item;
        this.weight = weight;
        this.functions = functions;
    }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem()); }

    public int getWeight() { return weight; }

    /**
     * Functions run in order on a fresh stack; entry conditions and quality, which Minecraft's
     * entries have, are absent here.
     */
    public ItemStack createItemStack(LootContext context) {
        ItemStack s = new ItemStack(item);
        for (LootItemFunction f : functions) s = f.apply(s, context);
        return s;
    }

    public static class Builder {
        private final Item item;
        private int weight = 1;
        private final List<LootItemFunction> functions = new ArrayList<>();

        Builder(Item item) { this.item = item; }

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public LootItem build() { return new LootItem(item, weight, functions); }
    }
}
