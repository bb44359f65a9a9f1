// Stand-in for Minecraft's loot table: its pools, rolled into stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) { pools.add(pool); }

    public List<LootPool> pools() { return pools; }

    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        // Only the pools run here; Minecraft's table also applies its own table-level functions to
        // the result.
        for (LootPool p : pools) p.addRandomItems(out::add, context);
        return out;
    }
}
