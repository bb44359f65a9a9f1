// Stand-in for Minecraft's set-count loot function.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public record SetItemCountFunction(NumberProvider count) implements LootItemFunction {
    public static LootItemFunction.Builder setCount(NumberProvider count) { return () -> new SetItemCountFunction(count); }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        stack.setCount(count.getInt(context));
        return stack;
    }

    /**
     * Returns null here; Minecraft's function reports its registered set-count type.
     */
    @Override
    public LootItemFunctionType<? extends LootItemFunction> getType() { return null; }
}
