// Stand-in for Minecraft's loot function type: the codec a loot table's function entry is read with.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

public record LootItemFunctionType<T extends LootItemFunction>(MapCodec<T> codec) {}
