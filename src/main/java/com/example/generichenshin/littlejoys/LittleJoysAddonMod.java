/*
 * Tracks mobs registered as linked by UUID, with a spawn time, and removes them by three routes. A
 * once-per-second sweep discards linked mobs with no player within 64 blocks. When a linked mob
 * kills a player, every linked mob in that player's level is discarded and all tracking is
 * cleared. Unloading any server level clears tracking without touching entities, and a linked
 * mob's own death just drops it from tracking. The constructor wires these listeners with the
 * full-set death and drop handlers and loot functions, then reflectively adds extra classes to
 * KickService's rider-mob cache.
 */
package com.example.generichenshin.littlejoys;

import com.example.generichenshin.fullset.KrcFullSetService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Henshin x LittleJoys extra bridge.
 *
 * 1) Extend the Rider-mob class list used by KickService.
 * 2) Register the KRC full-set drop handler and LittleJoys loot functions.
 */
@Mod("generic_henshin_littlejoys")
public final class LittleJoysAddonMod {

    public static final String MOD_ID = "generic_henshin_littlejoys";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * 额外写入 KickService 的 RIDER_MOB_CLASS_CACHE 的怪物类名。
     */
    private static final String[] EXTRA_RIDER_MOB_CLASSES = {
            "com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity"
    };

    /**
     * 联动刷出的怪物 UUID 列表
     */
    static final Set<UUID> LINKED_MOBS = ConcurrentHashMap.newKeySet();

    /**
     * 记录联动怪物的生成时间
     */
    private static final Map<UUID, Long> MOB_SPAWN_TIME = new ConcurrentHashMap<>();

    /**
     * 最大联动怪物数量限制
     */
    static final int MAX_LINKED_MOBS = 5;

    /**
     * 联动怪物清理范围（格）；附近此范围内没有玩家的联动怪会被清理。
     */
    private static final double LINKED_CLEANUP_RANGE = 64.0;

    /**
     * Mob Champions 联动开关。
     */
    private static final boolean ENABLE_MOB_CHAMPIONS_LINK = true;

    /**
     * 注册一个联动怪物，并记录其生成时间
     */
    public static void registerLinkedMob(Entity entity) {
        // Null is ignored; registering the same entity again keeps one set entry but overwrites
        // its spawn time.
        if (entity != null) {
            UUID uuid = entity.getUUID();
            LINKED_MOBS.add(uuid);
            MOB_SPAWN_TIME.put(uuid, System.currentTimeMillis());
        }
    }

    public LittleJoysAddonMod(IEventBus modEventBus) {
        LittleJoysLootFunctions.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onServerTick);
        // LOWEST priority makes the full-set death handler run after listeners of this event at
        // higher priorities.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KrcFullSetService::onDeath);
        NeoForge.EVENT_BUS.addListener(KrcFullSetService::onDrops);
        // Runs at construction; every failure inside is only logged, so mod loading continues.
        registerExtraRiderMobClasses();
        MobChampionsLink.init(modEventBus);

        // The range is cast for display only, so 64.0 logs as 64.
        LOGGER.info("Generic Henshin Little Joys link 已加载：联动怪上限{}、离玩家超过{}格自动清理，Mob Champions 联动已启用。",
                MAX_LINKED_MOBS, (int) LINKED_CLEANUP_RANGE);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // At the standard 20 ticks per second this runs about once a second, and not at all while
        // nothing is tracked.
        if (event.getServer().getTickCount() % 20 != 0) return;
        if (LINKED_MOBS.isEmpty()) return;
        // Removals are gathered first and discarded in a second pass, keeping the scan separate
        // from the changes.
        List<UUID> toRemove = new ArrayList<>();
        for (UUID uuid : LINKED_MOBS) {
            // The first level holding the UUID decides its fate (the break below ends the search);
            // UUIDs found in no level stay tracked.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                Entity e = level.getEntity(uuid);
                if (e == null) continue;
                boolean nearPlayer = false;
                for (ServerPlayer p : level.players()) {
                    // Squared distances avoid a square root: 64 * 64 = 4096, so a player 70 blocks
                    // away (4900) does not count; only players in the mob's own level are checked.
                    if (p.distanceToSqr(e) <= LINKED_CLEANUP_RANGE * LINKED_CLEANUP_RANGE) {
                        nearPlayer = true;
                        break;
                    }
                }
                if (!nearPlayer) {
                    toRemove.add(uuid);
                }
                break;
            }
        }
        if (!toRemove.isEmpty()) {
            for (UUID uuid : toRemove) {
                // The entity is looked up again to discard it, and the UUID leaves both maps even
                // if it is no longer found.
                for (ServerLevel level : event.getServer().getAllLevels()) {
                    Entity e = level.getEntity(uuid);
                    if (e != null) {
                        e.discard();
                        break;
                    }
                }
                LINKED_MOBS.remove(uuid);
                MOB_SPAWN_TIME.remove(uuid);
            }
            LOGGER.info("联动怪清理：已移除 {} 只（离玩家超过 {} 格）", toRemove.size(), (int) LINKED_CLEANUP_RANGE);
        }
    }

    /**
     * 当服务器端维度卸载时，清空联动怪物映射，防止堆积。
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        // Any server level unloading clears tracking for all levels; the entities themselves stay
        // in the world.
        if (event.getLevel() instanceof ServerLevel) {
            if (!LINKED_MOBS.isEmpty()) {
                LINKED_MOBS.clear();
                MOB_SPAWN_TIME.clear();
            }
        }
    }

    /**
     * 当联动怪物死亡时，清理映射
     * 
     * 当玩家被联动怪物击杀时：
     * 1. 获取击杀者和直接攻击者
     * 2. 如果击杀者或攻击者是联动怪物
     * 3. 移除该玩家所在维度中的联动怪物，并清空整个联动列表
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();
        // Client-side deaths are skipped so tracking only changes on the server.
        if (deadEntity == null || deadEntity.level().isClientSide()) return;

        UUID deadUuid = deadEntity.getUUID();
        // remove returns true only for a tracked mob, so a linked mob's death ends handling here.
        if (LINKED_MOBS.remove(deadUuid)) {
            MOB_SPAWN_TIME.remove(deadUuid);
            return;
        }

        // 检测是否是玩家死亡
        if (deadEntity instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            // 获取击杀者和直接攻击者
            Entity attacker = event.getSource().getEntity();
            // The direct entity, such as a projectile, is checked only when the source entity is
            // not linked.
            Entity directAttacker = event.getSource().getDirectEntity();
            boolean killedByLinkedMob = false;

            if (attacker != null && LINKED_MOBS.contains(attacker.getUUID())) {
                killedByLinkedMob = true;
            } else if (directAttacker != null && LINKED_MOBS.contains(directAttacker.getUUID())) {
                killedByLinkedMob = true;
            }

            if (killedByLinkedMob) {
                // Counted before clearing so the log shows how many were tracked.
                int clearedCount = LINKED_MOBS.size();

                // 移除该维度中的联动怪物
                for (UUID uuid : LINKED_MOBS) {
                    // Only the player's level is searched; linked mobs in other levels leave
                    // tracking but stay in the world.
                    Entity linkedMob = level.getEntity(uuid);
                    if (linkedMob == null) continue;
                    linkedMob.discard();
                }

                LINKED_MOBS.clear();
                MOB_SPAWN_TIME.clear();

                LOGGER.info("玩家被联动怪物击杀：已清空 {} 只联动刷出的怪（无掉落）。", clearedCount);
            }
        }
    }

    /**
     * 通过反射将 EXTRA_RIDER_MOB_CLASSES 中的类写入
     * {@code com.example.generichenshin.service.KickService} 的 {@code RIDER_MOB_CLASS_CACHE}。
     */
    private static void registerExtraRiderMobClasses() {
        // Any reflection failure, such as a missing class or field, is caught below and logged.
        try {
            Field cacheField = Class.forName(
                    "com.example.generichenshin.service.KickService")
                    .getDeclaredField("RIDER_MOB_CLASS_CACHE");
            cacheField.setAccessible(true);
            // get(null) reads a static field, so the cache must be static.
            Object cache = cacheField.get(null);
            // The pattern test also rejects a null cache.
            if (!(cache instanceof Map<?, ?> rawMap)) {
                LOGGER.warn("骑士技能名单注入失败：RIDER_MOB_CLASS_CACHE 类型异常");
                return;
            }
            @SuppressWarnings("unchecked")
            Map<Class<?>, Boolean> map = (Map<Class<?>, Boolean>) rawMap;
            for (String className : EXTRA_RIDER_MOB_CLASSES) {
                try {
                    // Each class is looked up in its own try, so one missing class does not stop
                    // the rest; TRUE marks it as a rider mob.
                    map.put(Class.forName(className), Boolean.TRUE);
                    LOGGER.info("骑士技能名单：已补入 {}", className);
                } catch (ClassNotFoundException ex) {
                    LOGGER.warn("骑士技能名单注入：找不到类 {}（KRC 版本可能不含该怪）", className);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("骑士技能名单注入失败（不影响刷怪与物品掉落）：{}", e.toString());
        }
    }
}
