/*
 * A loot item function that may spawn entities near the loot context's origin and register them as
 * linked mobs; the item stack comes back unchanged on every path. CODEC decodes the five optional
 * settings into the constructor. apply checks for an origin, rolls chance, builds the pool and
 * then calls spawnOne once per pick, stopping as soon as the shared LittleJoysAddonMod.LINKED_MOBS
 * reaches MAX_LINKED_MOBS. spawnOne picks a random column within radius, climbs to a standable air
 * block, creates and places the entity, clears its persistence flag and registers it.
 */
package com.example.generichenshin.littlejoys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 战利品函数：按 chance 概率在事件点 ORIGIN 附近 radius 范围内，
 * 从 mob / mobs 中随机生成 1~count 个实体，并登记为关联生物（总数上限 5 只）。
 * <p>
 * 物品本身照常掉落。如果 24 格内找不到空气位，则跳过生成。
 */
public class SpawnRiderMobFunction implements LootItemFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_littlejoys");

    /**
     * Every key may be absent: chance defaults to 1.0, count to 1, radius to 3.0 and mobs to an
     * empty list. mob is stored as null, so the getter wraps it back in an Optional for encoding.
     */
    public static final MapCodec<SpawnRiderMobFunction> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            ResourceLocation.CODEC.optionalFieldOf("mob").forGetter(f -> Optional.ofNullable(f.mob)),
            ResourceLocation.CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(f -> f.mobs),
            Codec.FLOAT.optionalFieldOf("chance", 1.0f).forGetter(f -> f.chance),
            Codec.INT.optionalFieldOf("count", 1).forGetter(f -> f.count),
            Codec.FLOAT.optionalFieldOf("radius", 3.0f).forGetter(f -> f.radius)
    ).apply(inst, SpawnRiderMobFunction::new));

    private final ResourceLocation mob;          // 单个实体类型（可选）
    private final List<ResourceLocation> mobs; // 随机池（可选，优先于 mob）
    /**
     * Compared against nextFloat() in [0, 1): 1.0 or more always spawns, 0 or less never does.
     */
    private final float chance;
    /**
     * Upper bound on how many picks one application makes; values below 1 act as 1.
     */
    private final int count;
    /**
     * Truncated to whole blocks in spawnOne, so 3.7 behaves like 3.
     */
    private final float radius;

    public SpawnRiderMobFunction(Optional<ResourceLocation> mob, List<ResourceLocation> mobs, float chance, int count, float radius) {
        this.mob = mob.orElse(null);
        this.mobs = mobs;
        this.chance = chance;
        this.count = count;
        this.radius = radius;
    }

    @Override
    public LootItemFunctionType<? extends LootItemFunction> getType() {
        return LittleJoysLootFunctions.SPAWN_RIDER_MOB.get();
    }

    /**
     * The chance roll is the only gate, since no conditions are returned.
     */
    public List<LootItemCondition> getConditions() {
        return List.of();
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext ctx) {
        ServerLevel level = ctx.getLevel();
        // Binds the level as sl; level and sl are the same object, so their random sources are
        // shared.
        if (!(level instanceof ServerLevel sl)) return stack;

        // 从 LootContext 获取事件点位置 origin；没有直接返回
        Vec3 origin = ctx.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            LOGGER.warn("spawn_rider_mob: LootContext 无 ORIGIN 参数，无法定位刷怪点，跳过（物品仍正常掉落）");
            return stack;
        }

        // chance 判定
        if (level.random.nextFloat() >= chance) return stack;

        // A non-empty mobs list wins and mob is ignored; with neither set, nothing spawns.
        List<ResourceLocation> pool = !mobs.isEmpty() ? mobs : (mob != null ? List.of(mob) : List.of());
        if (pool.isEmpty()) {
            LOGGER.warn("spawn_rider_mob: 既没有 mob 也没有 mobs，跳过");
            return stack;
        }

        // Draws n in [1, count]: count 3 gives nextInt(3) = 0..2, so n = 1..3.
        int n = Math.max(1, 1 + level.random.nextInt(Math.max(1, count)));
        for (int i = 0; i < n; i++) {
            // 上限 5 只
            if (LittleJoysAddonMod.LINKED_MOBS.size() >= LittleJoysAddonMod.MAX_LINKED_MOBS) break;
            // Picks uniformly with replacement, so one type can spawn several times in a batch.
            ResourceLocation pick = pool.get(sl.random.nextInt(pool.size()));
            // An unknown ID still uses up one of the n picks.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(pick)) {
                LOGGER.warn("spawn_rider_mob: 实体类型 '{}' 未注册（KRC 未装或 ID 错误），跳过", pick);
                continue;
            }
            EntityType<?> eType = BuiltInRegistries.ENTITY_TYPE.get(pick);
            spawnOne(sl, origin, eType, radius);
        }
        return stack;
    }

    /**
     * Finds a spot at most 24 blocks above origin height in a random column, then spawns and
     * registers one entity; every failure is logged and skipped without throwing.
     */
    private static void spawnOne(ServerLevel level, Vec3 origin, EntityType<?> entityType, float radius) {
        // 在半径内随机选取一个水平位置
        int r = (int) radius;
        // Offset is uniform in [-r, r]: r = 3 gives nextInt(7) - 3 = -3..3. A radius below 1 keeps
        // the origin column.
        int ox = Mth.floor(origin.x) + level.random.nextInt(r * 2 + 1) - r;
        int oz = Mth.floor(origin.z) + level.random.nextInt(r * 2 + 1) - r;
        int oy = Mth.floor(origin.y);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(ox, oy, oz);
        boolean found = false;

        // 从 origin 高度开始向上扫描，找第一个空气位
        for (int up = 0; up < 24; up++) {
            if (level.getBlockState(pos).isAir()) {
                found = true;
                break;
            }
            pos.move(Direction.UP);
        }

        if (!found) {
            LOGGER.warn("spawn_rider_mob: 事件点 {} 附近 24 格内找不到空气位，跳过刷怪", origin);
            return;
        }

        // 继续向上，直到当前位置是空气且下方不是空气
        for (int up = 0; up < 24; up++) {
            BlockState here = level.getBlockState(pos);
            BlockState below = level.getBlockState(pos.below());
            if (here.isAir() && !below.isAir()) break;
            pos.move(Direction.UP);
        }

        // create can return null; that type is skipped and nothing is registered.
        Entity e = entityType.create(level);
        if (e == null) {
            LOGGER.warn("spawn_rider_mob: 无法创建实体 '{}'", entityType.getDescriptionId());
            return;
        }
        // Centres the entity on the block with a random yaw and level pitch.
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360f, 0f);
        level.addFreshEntity(e);

        // 持久化标记设为 false
        if (e instanceof Mob mob) {
            try {
                // Clears the private persistenceRequired field by reflection so the mob is not
                // held as persistent. Any failure is swallowed; the mob stays spawned and is still
                // registered.
                Field pf = Mob.class.getDeclaredField("persistenceRequired");
                pf.setAccessible(true);
                pf.setBoolean(mob, false);
            } catch (Throwable ignored) { /* 非关键，失败就算了 */ }
        }

        // 登记到 LINKED_MOBS
        LittleJoysAddonMod.registerLinkedMob(e);

        LOGGER.debug("spawn_rider_mob: 已在 {} 生成 '{}'", pos, entityType.getDescriptionId());
    }
}
