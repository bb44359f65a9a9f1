/*
 * Appends one extra pool to loot tables in the littlejoys namespace whose path starts with
 * dig_spot/ or fishing_spot/, filled from the high, mid and low tiers that KrcPoolLoader loads.
 * The pool rolls once and fires only with probability KrcPoolLoader.chance, and each item's weight
 * is its tier weight split by the item's share of that tier. A weakly held set of table objects
 * stops a pool being added twice to the same table.
 */
package com.example.generichenshin.littlejoys;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.fullset.KrcPoolLoader;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

/**
 * LittleJoys 奖池联动：在其 dig_spot / fishing_spot 战利品表加载时，
 * 追加一个按 KRC 高、中、低三档奖池抽取的随机物品池（按 KrcPoolLoader.chance 概率触发）。
 * 每个战利品表只追加一次。
 */
@EventBusSubscriber(modid = "generic_henshin")
public class LittleJoysLootHandler {

    private static final String LITTLEJOYS = "littlejoys";
    /**
     * Weak keys let tables replaced by a reload be collected; the synchronized wrapper guards
     * concurrent loads.
     */
    private static final Set<LootTable> APPLIED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private LittleJoysLootHandler() {}

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // A null id or any other namespace is left untouched.
        if (id == null || !LITTLEJOYS.equals(id.getNamespace())) return;
        String r = id.getPath();
        if (!r.startsWith("dig_spot/") && !r.startsWith("fishing_spot/")) return;
        try {
            String key = id.toString();
            // The table is marked before loading. It stays marked even when no pool is added or an
            // error is thrown, so each loaded table is attempted once (a reload brings new tables).
            if (!APPLIED.add(event.getTable())) return;
            // Tiers are (re)loaded before each table is processed, so the checks below read
            // current data.
            KrcPoolLoader.load();
            if (KrcPoolLoader.HIGH.isEmpty() && KrcPoolLoader.MID.isEmpty() && KrcPoolLoader.LOW.isEmpty()) {
                return;
            }
            LootPool pool = buildPool();
            // buildPool returns null when no tier contributes an entry.
            if (pool != null) {
                event.getTable().addPool(pool);
                GenericHenshinMod.LOGGER.debug("[LittleJoys] {} 追加三档奖池（1/3 进池）", key);
            }
        } catch (Throwable t) {
            // Logs only the path, as the key may not exist yet when the failure occurs.
            GenericHenshinMod.LOGGER.warn("[LittleJoys] {} 追加奖池失败: {}", r, t.toString());
        }
    }

    private static LootPool buildPool() {
        // Exactly one roll with no luck bonus; the chance condition gates the whole pool, so at
        // most one item is added per table roll.
        LootPool.Builder b = LootPool.lootPool()
                .setRolls(ConstantValue.exactly(1f))
                .setBonusRolls(ConstantValue.exactly(0f))
                .when(LootItemRandomChanceCondition.randomChance(KrcPoolLoader.chance));
        boolean any = false;
        // |= rather than || so every tier is added even after an earlier one succeeds.
        any |= addTier(b, KrcPoolLoader.HIGH, KrcPoolLoader.tierWeights[0], KrcPoolLoader.countHigh);
        any |= addTier(b, KrcPoolLoader.MID, KrcPoolLoader.tierWeights[1], KrcPoolLoader.countMid);
        any |= addTier(b, KrcPoolLoader.LOW, KrcPoolLoader.tierWeights[2], KrcPoolLoader.countLow);
        if (!any) return null;
        return b.build();
    }

    private static boolean addTier(LootPool.Builder b, List<KrcPoolLoader.Entry> list, int tierWeight, int[] count) {
        if (list.isEmpty()) return false;
        Map<? extends ItemLike, Integer> weights = KrcPoolLoader.weightMap(list);
        long sum = 0;
        for (int w : weights.values()) sum += w;
        // Summed as a long to avoid overflow; a tier whose weights total zero or less adds
        // nothing.
        if (sum <= 0) return false;
        // count holds [min, max]: {2, 2} gives exactly 2, {1, 3} gives a uniform 1 to 3 for every
        // item in the tier.
        final NumberProvider amount = count[0] == count[1]
                ? ConstantValue.exactly(count[0]) : UniformGenerator.between(count[0], count[1]);
        boolean any = false;
        for (Map.Entry<? extends ItemLike, Integer> e : weights.entrySet()) {
            // 档位权重按物品在本档内的权重占比分摊，至少为 1
            int w = (int) Math.max(1, Math.round(tierWeight * (double) e.getValue() / sum));
            b.add(LootItem.lootTableItem(e.getKey())
                    .setWeight(w)
                    .apply(SetItemCountFunction.setCount(amount)));
            any = true;
        }
        return any;
    }
}
