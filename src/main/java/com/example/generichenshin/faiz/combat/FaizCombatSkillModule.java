/*
 * Gives a transformed Faiz rider two sword skills that share one pattern: a per-player cooldown
 * map plus an energy cost taken from the KRC ability meter, both checked and charged in
 * checkAndConsume. A slash launches a FaizSlashWaveEntity along the look direction. It fires on
 * damage the player deals or on an empty swing, when the belt's rider name contains "faiz" and a
 * Faiz weapon is in the main hand. A stab fires from the combat first-hit hook and resolves
 * through two delayed TickTasks. Slowness and a hit marker land 4 ticks later, then magic damage
 * and, on weak targets, an explosion mark 12 ticks after that.
 */
package com.example.generichenshin.faiz.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.api.FirstPunchHook;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.FaizKickParticles;
import com.example.generichenshin.faiz.combat.entity.FaizSlashWaveEntity;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.PunchPassiveGate;
import com.example.generichenshin.service.TickTasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/**
 * 仮面啦战斗模块：斩击、前刺、减速残留。
 *
 * 每技能独立冷却 + 独立能量消耗。
 * 前刺触发方式：MightyCombatService 的 CombatHitHook.onCombatFirstHit。
 */
public final class FaizCombatSkillModule {

    private static final int SLOW_TICKS = 60; // 3秒
    private static final int SLOW_AMPLIFIER = 2; // 缓慢3级

    private static final float SHOCK_SIZE = 0.8f;

    /** 仮面啦红色：用于拖尾和冲击波颗粒着色。 */
    private static final Vector3f TRAIL_RED = new Vector3f(1.0f, 0.13333334f, 0.13333334f);

    /** 拖尾红色粒子大小 */
    private static final float TRAIL_DUST_SIZE = 0.6f;

    /**
     * Horizontal reach of the stab. Only the look vector's x and z are scaled, so looking steeply
     * up or down shortens the real reach below 3.
     */
    private static final double STAB_DIST = 3.0;

    /** 刺前冲击波命中延迟（tick） */
    private static final int STAB_HIT_DELAY = 4;

    /** 刺前冲击波命中范围半径 */
    private static final double STAB_HIT_RADIUS = 3.0;

    /**
     * Separate maps keep slash and stab cooldowns independent. Each maps a player UUID to the game
     * time when the cooldown ends, and entries are only overwritten, never removed.
     */
    private static final Map<UUID, Long> SLASH_CD = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> STAB_CD = new ConcurrentHashMap<>();
    /**
     * Guards install so the listener and first-hit hook are registered once.
     */
    private static volatile boolean installed;

    private FaizCombatSkillModule() {}

    public static void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.register(FaizCombatSkillModule.class);
        MightyCombatService.registerCombatHitHook(MightyCombatFirstHitHook.INSTANCE);
    }

    private static final class MightyCombatFirstPunchHook implements FirstPunchHook {
        private static final MightyCombatFirstPunchHook INSTANCE = new MightyCombatFirstPunchHook();

        static void install() {
            MightyCombatService.registerFirstPunchHook(INSTANCE);
        }

        @Override
        public void onFirstPunch(ServerPlayer player, boolean heavy) {
            tryStab(player);
        }
    }

    private static final class MightyCombatFirstHitHook implements CombatHitHook {
        private static final MightyCombatFirstHitHook INSTANCE = new MightyCombatFirstHitHook();

        static void install() {
            MightyCombatService.registerCombatHitHook(INSTANCE);
        }

        @Override
        public void onCombatFirstHit(ServerPlayer player) {
            // The stab needs a punch or kick passive unlocked, as PunchPassiveGate reports;
            // otherwise the refusal is logged at debug level.
            if (!PunchPassiveGate.isUnlocked(player)) {
                GenericHenshinMod.LOGGER.debug("FaizCombat: stab gated (no punch/kick skill unlocked) for {}", player.getName().getString());
                return;
            }
            tryStab(player);
        }
    }

    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        // 监听 LivingDamageEvent.Post，从攻击者派生斩击
        var ds = event.getSource();
        Entity e = ds.getEntity();
        // Uses the direct entity when the credited attacker is not a server player.
        if (!(e instanceof ServerPlayer)) {
            e = ds.getDirectEntity();
        }
        if (!(e instanceof ServerPlayer player)) return;
        if (!isFaizForm(player)) return;
        if (!isFaizSword(player.getMainHandItem())) return;
        trySlash(player);
    }

    /** 空挥触发。 */
    public static void handleEmptySlash(ServerPlayer player) {
        // Each rejection is logged at info level with its reason, which makes dropped swings
        // traceable.
        if (!isFaizForm(player)) {
            GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} but form check failed", player.getName().getString());
            return;
        }
        if (!isFaizSword(player.getMainHandItem())) {
            GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} but no faiz sword", player.getName().getString());
            return;
        }
        GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} (form ok, sword ok)", player.getName().getString());
        trySlash(player);
    }

    private static boolean isFaizForm(ServerPlayer player) {
        if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = KrcCompat.getRiderName(belt.getItem());
        // A case-insensitive substring test, so any rider name containing "faiz" passes.
        return riderName != null && riderName.toLowerCase().contains("faiz");
    }

    public static boolean isFaizSword(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        var item = stack.getItem();
        // Items are looked up by name on every call and compared by identity. An unregistered name
        // resolves to the registry default, air, which a non-empty stack never holds.
        return item == krcItem("faiz_edge") || item == krcItem("faiz_shot") || item == krcItem("faiz_blaster");
    }

    /** 按名称从注册表获取 KRC 物品。 */
    private static Item krcItem(String name) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", name));
    }

    /**
     * 仮面啦斩击：消耗能量并进入冷却后播放音效、发射斩击波。
     */
    public static void trySlash(ServerPlayer player) {
        // Cooldown and energy are settled before any effect, so a refused check plays no sound and
        // spawns nothing.
        if (!checkAndConsume(player, SLASH_CD)) return;
        GenericHenshinMod.LOGGER.info("FaizCombat: slash triggered by {} (energy ok, cd ok)", player.getName().getString());
        playKickSound(player);
        // 发射斩击波实体
        ServerLevel level = player.serverLevel();
        // The wave starts from the player and the look vector at the moment of the trigger.
        level.addFreshEntity(new FaizSlashWaveEntity(
                GenericHenshinMod.FAIZ_SLASH_WAVE.get(),
                level, player, player.getLookAngle()));
    }

    /**
     * 仮面啦前刺：前方 3 格处延迟判定命中。
     */
    public static void tryStab(ServerPlayer player) {
        if (!isFaizForm(player)) return;
        tryStabInternal(player);
    }

    /**
     * 内部刺触发入口（不重复做变身检测——调用方已检测；decade 骰桥可绕过）。
     */
    public static void tryStabInternal(ServerPlayer player) {
        // Charges the STAB_CD cooldown and energy. Form checks are left to callers such as tryStab
        // or the Decade bridge.
        if (!checkAndConsume(player, STAB_CD)) return;
        GenericHenshinMod.LOGGER.info("FaizCombat: stab triggered by {} (energy ok, cd ok)", player.getName().getString());
        playKickSound(player);
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // The trail and hit centre sit a quarter block below eye level and stay at that height,
        // because the look vector's y is ignored.
        Vec3 start = player.position().add(0, player.getEyeHeight() - 0.25, 0);
        Vec3 end = start.add(look.x * STAB_DIST, 0, look.z * STAB_DIST);

        int dots = 3;
        for (int i = 1; i <= dots; i++) {
            // t is i/4, so with STAB_DIST 3 the three dust clusters sit 0.75, 1.5 and 2.25 blocks
            // ahead.
            double t = (double) i / (dots + 1);
            Vec3 dot = start.add(look.x * STAB_DIST * t, 0, look.z * STAB_DIST * t);
            spawnRedDust(level, dot, 2, 0.2);
        }
        // The red burst sits 1.4 blocks ahead, between the first and second dust clusters.
        Vec3 shockPos = start.add(look.x * 1.4, 0, look.z * 1.4);
        spawnPunchShock(level, shockPos);

        // 延迟命中 + 伤害
        // Upper bound is exclusive, so damage is 10 to 17. It is rolled once per stab and shared
        // by every target.
        int damage = player.getRandom().nextInt(10, 18);
        // Runs 4 ticks after the current server tick. Everything inside reads the player's state
        // at that later time, not at cast.
        TickTasks.tell(new TickTask(
                level.getServer().getTickCount() + STAB_HIT_DELAY, () -> {
            // A player who died or was removed during the delay cancels the whole hit.
            if (player.isRemoved() || !player.isAlive()) return;
            // Read once at hit time and captured by every target's follow-up task.
            int explodePower = HenshinConfig.getFaizExplosionPower();
            // A box around end grown by 3 in every direction, a 6 × 6 × 6 cube. Selection is by
            // box overlap, not true distance.
            AABB hitBox = new AABB(end, end).inflate(STAB_HIT_RADIUS);
            // Passing player as the excluded entity leaves the caster out. The filter also drops
            // armour stands, all players and anything immune to magic damage.
            List<Entity> targets = player.serverLevel().getEntities(player, hitBox, e ->
                    e instanceof LivingEntity le && le.isAlive()
                            && !(le instanceof ArmorStand)
                            && !(le instanceof Player)
                            && !le.isInvulnerableTo(player.damageSources().magic()));
            for (Entity entity : targets) {
                LivingEntity target = (LivingEntity) entity;
                // 减速效果（在命中时间触发）
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        SLOW_TICKS, SLOW_AMPLIFIER, false, true));
                // 命中标记
                FaizKickParticles.spawnHitSymbol(player.serverLevel(), target, player.getLookAngle());
                // 伤害再延迟 12 tick 触发
                final UUID tid = target.getUUID();
                final ServerLevel sl = player.serverLevel();
                // Damage lands 12 ticks after the hit check, 16 ticks after the cast. The target
                // is found again by UUID because it may have died or been removed in between.
                TickTasks.tell(new TickTask(
                        player.serverLevel().getServer().getTickCount() + 12, () -> {
                            if (player.isRemoved() || !player.isAlive()) return;
                            Entity e2 = sl.getEntity(tid);
                            if (!(e2 instanceof LivingEntity le2) || !le2.isAlive()) return;
                            // Zeroing invulnerableTime lets this hit land even when the target was
                            // hurt moments before.
                            le2.invulnerableTime = 0;
                            boolean dealt = le2.hurt(player.damageSources().magic(), damage);
                            // HP < 1/3 时挂殉爆标记
                            if (le2.getHealth() < le2.getMaxHealth() / 3f) {
                                // Health is tested after the damage, against a third of max. For
                                // example, max 30 means health under 10. The mark's duration comes
                                // from config and its amplifier is the explosion power.
                                le2.addEffect(new MobEffectInstance(
                                        GenericHenshinMod.FAIZ_EXPLODE_MARK,
                                        HenshinConfig.getFaizExplodeDelayTicks(), explodePower,
                                        false, true));
                                // Records the caster for the explosion that the mark later
                                // triggers.
                                ExplodeCasterRegistry.put(le2.getUUID(), player.getUUID());
                            }
                            GenericHenshinMod.LOGGER.info("FaizCombat: stab hit {} dmg {} dealt {} slowness3", le2.getName().getString(), damage, dealt);
                        }));
            }
        }));
    }

    // ── 公共 helper ──

    private static boolean checkAndConsume(ServerPlayer player, Map<UUID, Long> cdMap) {
        // Game time is the level's tick count, the same scale as the stored cooldown end.
        long now = player.serverLevel().getGameTime();
        Long cdEnd = cdMap.get(player.getUUID());
        // A missing entry means the player has no cooldown yet.
        if (cdEnd != null && now < cdEnd) return false;

        AttributeInstance meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        // Without the KRC meter attribute the skill cannot be paid for and is refused.
        if (meter == null) return false;
        double current = meter.getBaseValue();
        int cost = HenshinConfig.getFaizCombatEnergyCost();
        // For example, meter 50 with cost 20 passes and leaves 30. Meter 15 is refused with
        // nothing charged and no cooldown started.
        if (current < cost) {
            GenericHenshinMod.LOGGER.info("FaizCombat: energy too low meter={} cost={} for {}", current, cost, player.getName().getString());
            return false;
        }
        // Works on the base value only, both when reading and writing, so attribute modifiers play
        // no part in the energy balance.
        meter.setBaseValue(current - cost);
        long cd = HenshinConfig.getFaizCombatCooldownTicks();
        // For example, at game time 1000 with a 40-tick cooldown, this map blocks the skill until
        // 1040.
        cdMap.put(player.getUUID(), now + cd);
        return true;
    }

    private static void setAbilityMeter(LivingEntity player, double value) {
        AttributeInstance meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (meter != null) {
            meter.setBaseValue(value);
        }
    }

    private static void playKickSound(ServerPlayer player) {
        // A null player argument means no one is left out, so the caster hears it too.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge")),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void spawnPunchShock(ServerLevel level, Vec3 pos) {
        // Twelve dust particles, spread 0.4, 0.3 and 0.4 on each axis, with zero speed.
        level.sendParticles(new DustParticleOptions(TRAIL_RED, SHOCK_SIZE),
                pos.x, pos.y, pos.z, 12, 0.4, 0.3, 0.4, 0);
    }

    private static void spawnRedDust(ServerLevel level, Vec3 pos, int count, double radius) {
        level.sendParticles(new DustParticleOptions(TRAIL_RED, TRAIL_DUST_SIZE),
                pos.x, pos.y, pos.z, count, radius, radius, radius, 0);
    }
}
