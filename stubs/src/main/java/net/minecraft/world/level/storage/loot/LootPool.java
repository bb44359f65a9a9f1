// Stand-in for Minecraft's loot pool: conditions, rolls and weighted entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * There are no pool-level functions or per-entry conditions and quality here, unlike Minecraft's
 * loot pool.
 */
public class LootPool {
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;
    private final List<LootItemCondition> conditions;
    private final List<LootItem> entries;

    public LootPool(NumberProvider rolls, NumberProvider bonusRolls, List<LootItemCondition> conditions, List<LootItem> entries) {
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
        this.conditions = conditions;
        this.entries = entries;
    }

    public static Builder lootPool() { return new Builder(); }

    public List<LootItem> entries() { return entries; }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition c : conditions) if (!c.test(context)) return;
        int total = entries.stream().mapToInt(LootItem::getWeight).sum();
        if (total <= 0) return;
        // The roll count ignores bonusRolls here; Minecraft adds the bonus rolls scaled by the
        // context's luck.
        int n = rolls.getInt(context);
        for (int i = 0; i < n; i++) {
            int pick = context.getRandom().nextInt(total);
            for (LootItem e : entries) {
                pick -= e.getWeight();
                if (pick < 0) {
                    ItemStack s = e.createItemStack(context);
                    if (!s.isEmpty()) out.accept(s);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.exactly(1);
        private NumberProvider bonusRolls = ConstantValue.exactly(0);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItem> entries = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder setBonusRolls(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() { return new LootPool(rolls, bonusRolls, conditions, entries); }
    }
}
