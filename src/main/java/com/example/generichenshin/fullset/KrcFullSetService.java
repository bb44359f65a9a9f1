/*
 * Adds a death-drop bonus for entities wearing a full kamenridercraft armor set. On death the worn
 * helmet is copied into a per-UUID map, and the later drops event removes it and adds one to four
 * random drops drawn from the materials of the recipe that makes that helmet. Material lists come
 * from one lazy scan of the server recipe manager and are cached per helmet item. onDeath must run
 * before onDrops for the same entity, otherwise no bonus is added.
 */
package com.example.generichenshin.fullset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 假面骑士装备全套系统（绑定骑士装备，与变身形态/腰带无关）。
 * <p>成套判定：persistentData 旗标，或头/胸/腿三件恰为同一套件。
 */
public final class KrcFullSetService {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_fullset");

    /** persistentData 旗标：已点则直接视为成套。 */
    public static final String FULL_SET_TAG = "gh_lj_krc_full_set";

    // ===== 套装爆发材料（按头盔）=====

    /** 头盔 → 材料列表（去重），懒建后缓存读取。 */
    private static final Map<Item, List<Item>> HELMET_MATERIALS = new ConcurrentHashMap<>();
    /**
     * Set before the scan does its work, so a scan that throws leaves a partial map and is never
     * retried.
     */
    private static volatile boolean materialScanDone;
    /** 死亡时（装备随掉落清空之前）记下的成套头盔。 */
    private static final Map<UUID, ItemStack> DEATH_HELMETS = new ConcurrentHashMap<>();

    private KrcFullSetService() {
    }

    /** 装备是否成套。 */
    public static boolean isFullSet(LivingEntity e) {
        if (e == null) return false;
        // The tag short-circuits the slot check, so a tagged entity counts as full even with empty
        // armor slots.
        if (e.getPersistentData().getBoolean(FULL_SET_TAG)) return true;
        return KrcArmorSets.match(e) != null;
    }

    /** 未被取消的死亡：成套则记下头盔，供随后的掉落事件使用。 */
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Runs only on the server and stores a copy of the head stack; if the set came from the
        // tag and the head slot is empty, onDrops later returns at its isEmpty check.
        if (!e.level().isClientSide() && isFullSet(e)) DEATH_HELMETS.put(e.getUUID(), e.getItemBySlot(EquipmentSlot.HEAD).copy());
    }

    /**
     * 死亡掉落时爆发：按所戴头盔的配方材料随机追加掉落，抽取次数 1..4。
     */
    public static void onDrops(LivingDropsEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (entity == null || entity.level().isClientSide()) return;
            // Removing consumes the entry, so each recorded death gives at most one bonus.
            ItemStack helmet = DEATH_HELMETS.remove(entity.getUUID());
            if (helmet == null || helmet.isEmpty()) return;

            // 材料爆发：随机抽取若干次，同种材料合并为一堆
            if (entity.level() instanceof ServerLevel l) {
                List<Item> mats = materialsFor(l, helmet.getItem());
                if (!mats.isEmpty()) {
                    // nextInt(4) yields 0..3, so n ranges from 1 to 4.
                    int n = 1 + l.random.nextInt(4);
                    // Repeated picks merge into one stack: with mats [A, B] and draws A, B, A this
                    // gives A×2 then B×1 in first-draw order.
                    Map<Item, Integer> tally = new LinkedHashMap<>();
                    for (int i = 0; i < n; i++) {
                        Item m = mats.get(l.random.nextInt(mats.size()));
                        tally.merge(m, 1, Integer::sum);
                    }
                    for (Map.Entry<Item, Integer> en : tally.entrySet()) {
                        // Each stack spawns at the entity's position, raised 0.4 blocks.
                        event.getDrops().add(new ItemEntity(l, entity.getX(), entity.getY() + 0.4,
                                entity.getZ(), new ItemStack(en.getKey(), en.getValue())));
                    }
                }
            }

        } catch (Throwable t) {
            // A failure is only logged at debug level; drops added before it stay in the list.
            LOGGER.debug("fullset drops failed: {}", t.toString());
        }
    }

    /** 头盔 → 材料列表（懒建）。 */
    private static List<Item> materialsFor(ServerLevel l, Item helmet) {
        List<Item> mats = HELMET_MATERIALS.get(helmet);
        if (mats != null) return mats;
        if (!materialScanDone) scanAll(l);
        // A helmet no recipe covered maps to an empty list, which is cached below.
        mats = HELMET_MATERIALS.getOrDefault(helmet, List.of());
        HELMET_MATERIALS.put(helmet, mats); // 空结果也缓存
        return mats;
    }

    /** 首次需要时扫描配方表一次，建立「头盔 → 材料」映射（每个原料取首个候选，排除头盔类原料）。 */
    private static void scanAll(ServerLevel l) {
        // The lock plus the flag recheck let only one thread run the scan.
        synchronized (KrcFullSetService.class) {
            if (materialScanDone) return;
            materialScanDone = true;
            try {
                for (RecipeHolder<?> h : l.getRecipeManager().getRecipes()) {
                    ItemStack result = h.value().getResultItem(l.registryAccess());
                    if (result.isEmpty()) continue;
                    Item out = result.getItem();
                    ResourceLocation rk = BuiltInRegistries.ITEM.getKey(out);
                    // Only recipes whose output is a kamenridercraft item with a path ending in
                    // "head" are used.
                    if (!"kamenridercraft".equals(rk.getNamespace()) || !rk.getPath().endsWith("head")) continue;
                    List<Item> mats = new ArrayList<>();
                    for (Ingredient ing : h.value().getIngredients()) {
                        // Each ingredient contributes only its first candidate item, even if it
                        // accepts several.
                        ItemStack[] alts = ing.getItems();
                        if (alts.length == 0) continue;
                        Item it = alts[0].getItem();
                        // Skips air and the helmet itself.
                        if (it == Items.AIR || it == out) continue;
                        ResourceLocation ik = BuiltInRegistries.ITEM.getKey(it);
                        // Other kamenridercraft helmets used as ingredients are excluded.
                        if ("kamenridercraft".equals(ik.getNamespace()) && ik.getPath().endsWith("head")) continue;
                        // Removes duplicates and keeps order: ingredients iron, iron, gold give
                        // [iron, gold].
                        if (!mats.contains(it)) mats.add(it);
                    }
                    // If several recipes produce the same helmet, the one scanned last replaces
                    // earlier lists.
                    if (!mats.isEmpty()) HELMET_MATERIALS.put(out, mats);
                }
                LOGGER.info("[FullSet] 头盔材料表构建完成，覆盖 {} 个头盔", HELMET_MATERIALS.size());
            } catch (Throwable t) {
                LOGGER.warn("[FullSet] 头盔材料表构建失败: {}", t.toString());
            }
        }
    }

    /** 效果及其等级。 */
    private static final class Fx {
        final Holder<MobEffect> effect;
        final int amp;

        Fx(Holder<MobEffect> effect, int amp) {
            this.effect = effect;
            this.amp = amp;
        }
    }
}
