// Stand-in for Minecraft's random-chance loot condition.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public record LootItemRandomChanceCondition(float chance) implements LootItemCondition {
    public static LootItemCondition.Builder randomChance(float chance) { return () -> new LootItemRandomChanceCondition(chance); }

    @Override
    public boolean test(LootContext context) { return context.getRandom().nextFloat() < chance; }
}
