/*
 * Keeps the mod's tunable settings and its persistent lookup tables, and moves them to and from
 * JSON files. The global files live in a generic_henshin folder under the loader's config
 * directory; the per-world files live in the current save once setWorldDir is called. Settings sit
 * in volatile static fields, are read by getters, and are written in full and at once by
 * saveSettings. The other maps use a delayed write: save* methods set a dirty flag and restart a
 * shared 40-tick countdown, onServerTick counts it down and calls flushPendingSaves, and
 * onServerStopping flushes at once. File loads and writes are synchronized on the class, and the
 * maps are ConcurrentHashMaps.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 数据层：
 * - config/generic_henshin/settings.json          全局设置
 * - config/generic_henshin/weapon_mappings.json   形态 -> 武器列表（全局）
 * - config/generic_henshin/broken_weapons.json    破损武器记录（全局）
 * - <世界存档>/generic_henshin/remembered_forms.json  形态记忆（按存档）
 * - <世界存档>/generic_henshin/form_weapons.json      单武器存档（按存档）
 * - <世界存档>/generic_henshin/last_form.json         最后形态（按存档）
 */
public final class HenshinConfig {
    /**
     * The class only exposes static members and is never instantiated.
     */
    private HenshinConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ---- 全局 ----
    private static Path dir() {
        // The path is resolved on every call rather than cached, so it always follows the loader's
        // config directory as it is at the time of the call.
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
    }

    // ---- 当前世界（按存档）----
    private static Path worldDir;

    /**
     * Only the root path is stored. Nothing is cleared or reloaded here, so callers pair this with
     * clearWorldState and the load* methods. Passing null sends the per-world files back to the
     * global folder.
     */
    public static void setWorldDir(Path p) {
        worldDir = p;
    }

    private static Path worldDataDir() {
        // Example: with worldDir set to save folder S, files go to S/generic_henshin. With null,
        // they go to the global config folder, which is also where settings.json and the other
        // global files are kept.
        return worldDir != null ? worldDir.resolve("generic_henshin") : dir();
    }

    /**
     * 把旧的全局 remembered_forms.json / form_weapons.json 迁移进当前世界一次（当前世界已有同名文件则跳过），
     * 之后各世界都从自己的存档目录读。
     */
    public static synchronized void migrateWorldDataOnce() {
        // Only these two files take part in the migration; last_form.json has no legacy global
        // copy handled here.
        String[] names = {"remembered_forms.json", "form_weapons.json"};
        try {
            for (String n : names) {
                Path legacy = dir().resolve(n);
                Path perWorld = worldDataDir().resolve(n);
                // A file is moved only when the global one exists and the current world has none.
                // A world that already has its own copy keeps it, and the global file then waits
                // for the next world that lacks one. After a successful move, later worlds find no
                // global file.
                if (Files.exists(legacy) && !Files.exists(perWorld)) {
                    // The directory is created first because Files.copy throws when the target's
                    // parent folder is missing.
                    Files.createDirectories(worldDataDir());
                    Files.copy(legacy, perWorld);
                    // If this delete throws, the per-world copy already exists, so later calls
                    // skip this file while the global copy stays on disk.
                    Files.delete(legacy);
                    GenericHenshinMod.LOGGER.info("Migrated {} into current world save.", n);
                }
            }
        } catch (IOException e) {
            // One IOException ends the whole loop, so a failure on the first file means the second
            // is not tried in this call; the error is only logged.
            GenericHenshinMod.LOGGER.warn("Failed to migrate per-save data: {}", e.toString());
        }
    }

    // --------------------------------------------------------------------------
    // settings.json —— 全局设置
    // --------------------------------------------------------------------------

    /** 是否清除 KRC 形态禁止/超时效果 */
    private static volatile boolean removeFormLockEnabled = true;

    /** 吃瘪系统总开关 */
    private static volatile boolean penaltyEnabled = true;

    /** 吃瘪阈值 */
    private static volatile int penaltyThreshold = 6;

    /** 吃瘪后恢复到多少血量 */
    private static volatile int penaltyResetHealth = 6;

    /** 吃瘪冷却时间（秒） */
    private static volatile int penaltyCooldownSeconds = 60;

    /** 吃瘪爆炸强度（0=关闭爆炸） */
    private static volatile int explosionPower = 2;

    /** 吃瘪击退强度（0=关闭击退） */
    private static volatile int knockbackStrength = 2;

    /** 创造模式是否免疫吃瘪（默认免疫） */
    private static volatile boolean creativeImmune = true;

    /** 吃瘪台词开关（默认开启） */
    private static volatile boolean penaltyLinesEnabled = true;

    /** 变身台词开关（默认开启） */
    private static volatile boolean transformLinesEnabled = true;

    /** 玩家切换形态的连按保护（tick） */
    private static volatile int switchCooldownTicks = 40;

    /** 怪物骑士技能总开关（默认开启） */
    private static volatile boolean mobSkillsEnabled = true;

    /** 时之钟联动时停技能音效开关（默认开启，开始正放+结束倒放） */
    private static volatile boolean timeStopSoundEnabled = true;

    /** 格斗动画开关（默认开启，为false时穿KRC盔甲+空手击打也不播放格斗动画） */
    private static volatile boolean mightyCombatEnabled = true;

    /** Mob Champions盔甲保护：KRC骑士怪人，或已穿KRC盔甲的怪物，不被替换盔甲 */
    private static volatile boolean mobChampionArmorProtectEnabled = true;

    /** 怪物骑士技能冷却（tick，默认300=15秒） */
    private static volatile int mobSkillCooldownTicks = 300;

    /** 怪物骑士额外内部冷却（tick，默认400=20秒） */
    private static volatile int mobSkillInternalCooldownTicks = 400;

    /** 吃瘪台词触发概率（0-100，默认50%） */
    private static volatile int penaltyLineChance = 50;

    /** 变身台词触发概率（0-100，默认50%） */
    private static volatile int transformLineChance = 50;

    /** 怪物骑士拳触发距离（格，默认4） */
    private static volatile int mobSkillPunchRange = 4;

    /** 怪物骑士踢触发距离（格，默认6） */
    private static volatile int mobSkillKickRange = 6;

    /** 怪物骑士踢触发血量比例（0-1，默认0.5，=目标血量一半） */
    private static volatile double mobSkillKickThreshold = 0.5;

    /** 怪物技能触发判定间隔（tick，默认10） */
    private static volatile int mobSkillCheckInterval = 10;

    /** 怪物技能摔落保护时长（tick，默认120） */
    private static volatile int mobSkillFallProtectionTicks = 120;

    /** 怪物骑士踢起跳高度（默认0.45） */
    private static volatile double mobSkillKickJumpHeight = 0.45;

    /** 怪物骑士踢前冲距离（默认0.7） */
    private static volatile double mobSkillKickForward = 0.7;

    /** 怪物骑士拳起跳高度（默认0.45） */
    private static volatile double mobSkillPunchJumpHeight = 0.45;

    /** 怪物骑士拳前冲距离（默认0.6） */
    private static volatile double mobSkillPunchForward = 0.6;

    /** 你寿发动前摆动作时长（tick，默认15） */
    private static volatile int mobSkillWindupTicks = 15;

    /** 拳技发动前摆动作时长（tick，默认5） */
    private static volatile int mobSkillPunchWindupTicks = 5;

    /** 踢技跳跃高度覆盖值（默认0.98） */
    private static volatile double mobSkillKickJumpOverride = 0.98;

    /** 吃瘪后禁止穿甲时长（秒，默认20秒） */
    private static volatile int penaltyEquipLockSeconds = 20;

     /** 台词延长显示重发间隔（tick，默认40=2秒，配合原版3秒共约5秒） */
     private static volatile int lineDisplayRedelayTicks = 40;

     /** 破除形态锁定兜底清除间隔（tick，默认20=1秒） */
     private static volatile int removeFormLockClearIntervalTicks = 20;

     /** HUD 与检测 */
     private static volatile boolean hudEnabled = true;
     /**
      * loadSettings clamps this to at least 1, so consumers can use it as a tick divisor or
      * modulus.
      */
     private static volatile int hudTransformCheckInterval = 10; // 兜底查询间隔 tick
     /**
      * These three HUD flags have no setters; they change only through settings.json and
      * loadSettings.
      */
     private static volatile boolean mouseWheelSwitchRequiresHold = true;
     private static volatile boolean switchPreviewHud = true;
     private static volatile boolean switchOnKeyRelease = true;

    // ---- 快捷开关 ----
    public static boolean isRemoveFormLockEnabled() { return removeFormLockEnabled; }
    /**
     * This setter writes settings.json at once, synchronously on the caller's thread. The other
     * setters here (mask penalty, krcsm, Ryuki, per-rider) only change memory, and their values
     * reach disk with the next saveSettings call.
     */
    public static void setRemoveFormLockEnabled(boolean value) { removeFormLockEnabled = value; saveSettings(); }
    /**
     * Getters read volatile fields, so values assigned by loadSettings on another thread are
     * visible without taking the class lock.
     */
    public static boolean isPenaltyEnabled() { return penaltyEnabled; }
    public static int getPenaltyThreshold() { return penaltyThreshold; }
    public static int getPenaltyResetHealth() { return penaltyResetHealth; }
    public static int getPenaltyCooldownSeconds() { return penaltyCooldownSeconds; }
    public static int getExplosionPower() { return explosionPower; }
    public static int getKnockbackStrength() { return knockbackStrength; }
    public static boolean isCreativeImmune() { return creativeImmune; }
    // 面具吃瘪功能开关（默认开启，可在settings.json关闭）
    private static volatile boolean maskPenaltyEnabled = true;
    /**
     * Filled from the maskPenaltyEnabled key. Its setter below is memory-only.
     */
    public static boolean isMaskPenaltyEnabled() { return maskPenaltyEnabled; }
    // 按面具分项开关：id 含 v3 的用 V3 开关，其余用 Ichigo 开关
    public static boolean isMaskAnimationEnabled(String itemId) {
        // Because && binds tighter than ?:, the check is (itemId != null && contains "v3").
        // Example: an id containing "v3" uses the V3 switch. Null, or an id with uppercase "V3",
        // falls to the Ichigo switch, since contains is case-sensitive.
        return itemId != null && itemId.contains("v3") ? maskV3AnimationEnabled : maskIchigoAnimationEnabled;
    }
    /**
     * This stays in memory until the next loadSettings overwrites it, or saveSettings writes it
     * out.
     */
    public static void setMaskPenaltyEnabled(boolean v) { maskPenaltyEnabled = v; }
    // 面具变身动画分项开关（默认都开，可在 settings.json 关；关则直接戴面具无动画）
    private static volatile boolean maskIchigoAnimationEnabled = true;
    private static volatile boolean maskV3AnimationEnabled = true;
    // krcsm 车兵变身动作总开关（默认开启，false=不接管，直接给盔甲）
    private static volatile boolean krcsmCompatEnabled = true;
    // 龙骑系列变身动作总开关（默认关闭）；false 则整个龙骑系列（含镜世界剑）都不播变身动画，直接给盔甲。
    private static volatile boolean ryukiSeriesAnimationEnabled = false;

    /**
     * Read from and written to the krcsmCompatEnabled key. The setter below does not save.
     */
    public static boolean isKrcsmCompatEnabled() { return krcsmCompatEnabled; }
    public static void setKrcsmCompatEnabled(boolean v) { krcsmCompatEnabled = v; }
    /**
     * Defaults to false, unlike most switches here. Its setter does not persist either.
     */
    public static boolean isRyukiSeriesAnimationEnabled() { return ryukiSeriesAnimationEnabled; }
    public static void setRyukiSeriesAnimationEnabled(boolean v) { ryukiSeriesAnimationEnabled = v; }
    // ---- krcsm 单骑士开关（未配置时 kiva、fourze 默认关，其余开）----
    private static final Map<String, Boolean> krcsmRiders = new ConcurrentHashMap<>();
    /**
     * Both this method and the setter lowercase the serial, so lookups are case-insensitive. A
     * null serial counts as enabled. An explicit entry always wins; with no entry, only kiva and
     * fourze are off. Example: "Kiva" unset lowercases to "kiva" and returns false; "gaim" unset
     * returns true; "kiva" set to true returns true.
     */
    public static boolean isKrcsmRiderEnabled(String serial) {
        if (serial == null) return true;
        String s = serial.toLowerCase();
        Boolean v = krcsmRiders.get(s);
        return v != null ? v : !("kiva".equals(s) || "fourze".equals(s));
    }
    /**
     * A null serial is ignored. The map changes only in memory, and the value reaches disk at the
     * next saveSettings.
     */
    public static void setKrcsmRiderEnabled(String serial, boolean on) {
        if (serial == null) return;
        krcsmRiders.put(serial.toLowerCase(), on);
    }
    /**
     * This array decides which serials loadSettings reads from the krcsmRiders object and which
     * ones saveSettings writes. A serial missing from it can be toggled in memory but is never
     * loaded from or saved to settings.json.
     */
    public static final String[] KRC_SM_RIDERS = {
            "hibiki", "den_o", "kiva", "fourze", "gaim", "ghost",
            "ex_aid", "zero_one", "saber", "revi", "gotchard", "gavv", "my_th"
    };

    public static boolean isPenaltyLinesEnabled() { return penaltyLinesEnabled; }
    public static boolean isTransformLinesEnabled() { return transformLinesEnabled; }
    /**
     * The value is loaded without clamping, so a zero or negative number from the file is passed
     * through unchanged.
     */
    public static int getSwitchCooldownTicks() { return switchCooldownTicks; }
    public static boolean isMobSkillsEnabled() { return mobSkillsEnabled; }
    public static boolean isTimeStopSoundEnabled() { return timeStopSoundEnabled; }
    public static boolean isMightyCombatEnabled() { return mightyCombatEnabled; }

    // 格斗连击加速，默认开启
    private static volatile boolean mightyCombatSpeedEnabled = true;
    // 第 N 拳命中后启动加速（默认第 3 拳）
    private static volatile int mightyCombatSpeedStartHit = 3;
    // 加速到期后冷却时长（ticks，冷却中出拳为普通速度且不扣费，冷却结束下一次命中重新触发；默认 400=20 秒）
    private static volatile int mightyCombatSpeedDurationTicks = 400;
    // 加速持续时长（ticks，第3拳命中后计时，到此自动进冷却；默认90=4.5秒）
    private static volatile int mightyCombatSpeedActiveTicks = 90;
    // 加速中每命中一拳扣饱和度（点数），先扣饱和度，饱和归零后转扣饥饿；默认普拳1.0点、重拳1.8点。
    private static volatile double mightyCombatPunchSaturationCost = 1.0;
    /**
     * The heavy-punch saturation cost. It is read from its own key with doubleValue, so fractional
     * points such as 1.8 are kept.
     */
    private static volatile double mightyCombatHeavySaturationCost = 1.8;
    // 普拳每命中一拳扣饥饿值点数（默认1.0点）。饱和度扣完后，按四舍五入换算整数刻度扣，饥饿也扣完直接结束加速进冷却。
    private static volatile double mightyCombatPunchHungerCost = 1.0;
    // 重拳每命中一拳扣饥饿值点数（默认1.8点）。饱和度扣完后，按四舍五入换算整数刻度扣，饥饿也扣完直接结束加速进冷却。
    private static volatile double mightyCombatHeavyHungerCost = 1.8;
    // 重拳连段概率（0~1，1/10=0.1）：重拳命中时有此概率触发额外魔法伤害，剩余为普通物理伤害
    private static volatile double mightyCombatHeavyMagicChance = 0.1;
    // 重拳命中触发迟缓IV持续时长（ticks，默认80=4秒）
    private static volatile int mightyCombatHeavySlowTicks = 80;
    // 重拳命中触发迟缓IV的概率（0~1，默认≈0.1667=1/6）
    private static volatile double mightyCombatHeavySlowChance = 0.1667;
    // 真重击命中触发虚弱III持续时长（ticks，默认80=4秒）
    private static volatile int mightyCombatWeaknessTicks = 80;
    // 真重击命中触发虚弱III的概率（0~1，默认0.2=1/5）
    private static volatile double mightyCombatWeaknessChance = 0.2;

    // 格斗基础伤害（无攻击 buff 时）随机范围，默认 3~6
    private static volatile int mightyCombatBaseDamageMin = 3;
    /**
     * The minimum and maximum are separate integer keys. Each is read independently, and no
     * ordering between them is applied in this class.
     */
    private static volatile int mightyCombatBaseDamageMax = 6;

    // 空中跳跃拳伤害倍率范围（默认 1.5~2.0）
    private static volatile double mightyCombatAirMultMin = 1.5;
    /**
     * The air multiplier bounds are doubles, loaded independently of each other.
     */
    private static volatile double mightyCombatAirMultMax = 2.0;

    // 重击（终击拳/跳跃时重拳）伤害倍率范围（默认≈1.5~2.5）
    private static volatile double mightyCombatHeavyMultMin = 1.5;
    /**
     * The heavy-hit multiplier bounds are read and written under the HeavyMult keys.
     */
    private static volatile double mightyCombatHeavyMultMax = 2.5;

    // 怪物骑士格斗总开关（加速 + 重击 + 懵逼），false=怪物骑士不加速不懵逼
    private static volatile boolean mobCombatEnabled = true;
    // 怪物骑士加速持续时长（ticks，默认90=4.5秒，第一拳命中即进入）
    private static volatile int mobCombatSpeedActiveTicks = 90;
    // 怪物骑士加速结束后的冷却（ticks，默认400=20秒）
    private static volatile int mobCombatSpeedCooldownTicks = 400;
    // 每几击算一次重击（默认3=第3击为重击）
    private static volatile int mobCombatHeavyEvery = 3;
    // 怪物骑士重击给玩家挂懵逼的概率（0~1，默认0.1）
    private static volatile double mobCombatDazeChance = 0.1;
    // 怪物骑士 BOSS 重击挂懵逼概率（默认0.05，之后还会过一遍 BOSS 50% 免疫）
    private static volatile double mobCombatBossDazeChance = 0.05;
    // 剑变身卡牌特效开关：true保留卡牌穿过特效（默认），false关闭特效但变身动作+盔甲出现时机不变
    private static volatile boolean bladeCardEffectEnabled = true;

    // ---- 甲斗子弹时间 ----
    // 总开关：true=开启（甲斗形态拳键F触发BULLET，需装timeclock），false=关闭回落通用骑士拳
    private static volatile boolean kabutoBulletEnabled = true;
    // 子弹时间时长（ticks，默认140=7秒，timeclock 变速到期自动恢复）
    private static volatile int kabutoBulletDurationTicks = 140;

    // ---- 555 骑士踢 / 55 斩击刺击 ----
    // ∅ 符号持续时间（tick，默认20=1秒）
    private static volatile int faizSymbolDurationTicks = 20;
    // ∅ 符号颗粒数量
    private static volatile int faizSymbolParticleCount = 150;
    // ∅ 符号颗粒大小
    private static volatile double faizSymbolParticleSize = 1.2;
    // ∅ 符号半径（格）
    private static volatile double faizSymbolRadius = 1.0;
    // ∅ 符号颜色（RGB 0-255，默认红 #FF2222）
    private static volatile int faizSymbolColorRed = 255;
    /**
     * Each colour channel is its own integer key. They are loaded with intValue, so a fractional
     * channel such as 34.7 becomes 34; there is no clamping to 0-255 here.
     */
    private static volatile int faizSymbolColorGreen = 34;
    private static volatile int faizSymbolColorBlue = 34;
    // 55斩击/刺击每次消耗能量值（默认75）
    private static volatile int faizCombatEnergyCost = 75;
    // 55斩击/刺击冷却（tick，默认600=30秒，各自独立）
    private static volatile int faizCombatCooldownTicks = 600;
    // 55斩击 单次魔法伤害（点，默认15）
    private static volatile int faizSlashMagicDamage = 15;
    // 55斩击 单目标伤害上限（点，默认15，每目标只判一次）
    private static volatile int faizSlashMaxDamage = 15;
    // 55刺击 单次魔法伤害（点，默认10）
    private static volatile int faizStabMagicDamage = 10;
    // 55斩击 弧光推进距离（格，默认5）
    private static volatile int faizSlashReachBlocks = 5;
    // 55斩击/刺击命中爆炸强度（MOB级，不破坏地形，默认3，KRC原为3）
    private static volatile int faizExplosionPower = 3;
    // 55斩击/刺击命中标记延迟爆炸时间（tick，默认40=2秒）
    private static volatile int faizExplodeDelayTicks = 40;

    // ---- 数据入口 ----
    public static boolean isMightyCombatSpeedEnabled() { return mightyCombatSpeedEnabled; }
    /**
     * The getters that follow simply return the volatile fields that loadSettings fills.
     */
    public static int getMightyCombatSpeedStartHit() { return mightyCombatSpeedStartHit; }
    public static int getMightyCombatSpeedDurationTicks() { return mightyCombatSpeedDurationTicks; }
    public static int getMightyCombatSpeedActiveTicks() { return mightyCombatSpeedActiveTicks; }
    public static double getMightyCombatPunchSaturationCost() { return mightyCombatPunchSaturationCost; }
    public static double getMightyCombatHeavySaturationCost() { return mightyCombatHeavySaturationCost; }

    public static double getMightyCombatPunchHungerCost() { return mightyCombatPunchHungerCost; }
    public static double getMightyCombatHeavyHungerCost() { return mightyCombatHeavyHungerCost; }

    public static double getMightyCombatHeavyMagicChance() { return mightyCombatHeavyMagicChance; }
    public static int getMightyCombatHeavySlowTicks() { return mightyCombatHeavySlowTicks; }
    public static double getMightyCombatHeavySlowChance() { return mightyCombatHeavySlowChance; }
    public static int getMightyCombatWeaknessTicks() { return mightyCombatWeaknessTicks; }
    public static double getMightyCombatWeaknessChance() { return mightyCombatWeaknessChance; }
    public static boolean isMobCombatEnabled() { return mobCombatEnabled; }
    public static int getMobCombatSpeedActiveTicks() { return mobCombatSpeedActiveTicks; }
    public static int getMobCombatSpeedCooldownTicks() { return mobCombatSpeedCooldownTicks; }
    public static int getMobCombatHeavyEvery() { return mobCombatHeavyEvery; }
    public static double getMobCombatDazeChance() { return mobCombatDazeChance; }
    public static double getMobCombatBossDazeChance() { return mobCombatBossDazeChance; }
    public static boolean isBladeCardEffectEnabled() { return bladeCardEffectEnabled; }
    public static boolean isMobChampionArmorProtectEnabled() { return mobChampionArmorProtectEnabled; }
    public static int getMobSkillCooldownTicks() { return mobSkillCooldownTicks; }
    public static int getMobSkillInternalCooldownTicks() { return mobSkillInternalCooldownTicks; }
    public static int getPenaltyLineChance() { return penaltyLineChance; }
    public static int getTransformLineChance() { return transformLineChance; }
    public static int getMobSkillPunchRange() { return mobSkillPunchRange; }
    public static double getMobSkillKickThreshold() { return mobSkillKickThreshold; }
    public static int getMobSkillCheckInterval() { return mobSkillCheckInterval; }
    public static int getMobSkillFallProtectionTicks() { return mobSkillFallProtectionTicks; }

    public static double getMobSkillKickJumpHeight() { return mobSkillKickJumpHeight; }
    public static double getMobSkillKickForward() { return mobSkillKickForward; }
    public static double getMobSkillPunchJumpHeight() { return mobSkillPunchJumpHeight; }
    public static double getMobSkillPunchForward() { return mobSkillPunchForward; }
    public static int getPenaltyEquipLockSeconds() { return penaltyEquipLockSeconds; }
    public static int getLineDisplayRedelayTicks() { return lineDisplayRedelayTicks; }
    public static int getRemoveFormLockClearIntervalTicks() { return removeFormLockClearIntervalTicks; }

    public static boolean isHudEnabled() { return hudEnabled; }
    public static int getHudTransformCheckInterval() { return hudTransformCheckInterval; }
    public static boolean isMouseWheelSwitchRequiresHold() { return mouseWheelSwitchRequiresHold; }
    public static boolean isSwitchPreviewHud() { return switchPreviewHud; }
    public static boolean isSwitchOnKeyRelease() { return switchOnKeyRelease; }

    /** 飞行效果替换成滑翔 buff 开关（默认开启） */
    private static volatile boolean replaceFlyWithGlide = true;

    /** settings.json 是否已加载 */
    private static boolean settingsLoaded = false;

     /**
      * Flow: read and parse the file into an untyped map, then overwrite each field only when its
      * key holds a value of the right JSON type. A missing key or a value of the wrong type keeps
      * the current field value. On success the file is rewritten so that every key is present,
      * settingsLoaded is set, and the flight-replacement config reloads. A missing file is simply
      * created from the current values.
      */
     public static synchronized void loadSettings() {
        Path file = dir().resolve("settings.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // In an untyped Map<String,Object>, Gson turns JSON numbers into Double, booleans
                // into Boolean, and nested objects into a Map. That is why intValue truncates and
                // the krcsmRiders object passes an instanceof Map check. Malformed JSON throws a
                // RuntimeException, which the catch below handles.
                Map<String, Object> map = GSON.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
                // An empty file makes fromJson return null. No field changes in that case, and the
                // rewrite below fills the file with the current values.
                if (map != null) {
                    removeFormLockEnabled = bool(map.get("removeFormLock"), removeFormLockEnabled);
                    penaltyEnabled = bool(map.get("penaltyEnabled"), penaltyEnabled);
                    penaltyThreshold = intValue(map.get("penaltyThreshold"), penaltyThreshold);
                    penaltyResetHealth = intValue(map.get("penaltyResetHealth"), penaltyResetHealth);
                    penaltyCooldownSeconds = intValue(map.get("penaltyCooldownSeconds"), penaltyCooldownSeconds);
                    explosionPower = intValue(map.get("explosionPower"), explosionPower);
                    knockbackStrength = intValue(map.get("knockbackStrength"), knockbackStrength);
                    creativeImmune = bool(map.get("creativeImmune"), creativeImmune);
                    maskPenaltyEnabled = bool(map.get("maskPenaltyEnabled"), maskPenaltyEnabled);
                    maskIchigoAnimationEnabled = bool(map.get("maskIchigoAnimationEnabled"), maskIchigoAnimationEnabled);
                    maskV3AnimationEnabled = bool(map.get("maskV3AnimationEnabled"), maskV3AnimationEnabled);
                    krcsmCompatEnabled = bool(map.get("krcsmCompatEnabled"), krcsmCompatEnabled);
                    ryukiSeriesAnimationEnabled = bool(map.get("ryukiSeriesAnimationEnabled"), ryukiSeriesAnimationEnabled);
                    // Only keys listed in KRC_SM_RIDERS are looked up, with exact lowercase names,
                    // and existing in-memory entries are not cleared first. A present but
                    // non-boolean value becomes true, because bool falls back to true rather than
                    // to the current entry. Example: "kiva": "no" stores kiva=true.
                    Object kkr = map.get("krcsmRiders");
                    if (kkr instanceof Map) {
                        Map<?, ?> km = (Map<?, ?>) kkr;
                        for (String k : KRC_SM_RIDERS) {
                            Object kv = km.get(k);
                            if (kv != null) krcsmRiders.put(k, bool(kv, true));
                        }
                    }
                    penaltyLinesEnabled = bool(map.get("penaltyLinesEnabled"), penaltyLinesEnabled);
                    transformLinesEnabled = bool(map.get("transformLinesEnabled"), transformLinesEnabled);
                    switchCooldownTicks = intValue(map.get("switchCooldownTicks"), switchCooldownTicks);
                    mobSkillsEnabled = bool(map.get("mobSkillsEnabled"), mobSkillsEnabled);
                    timeStopSoundEnabled = bool(map.get("timeStopSoundEnabled"), timeStopSoundEnabled);
                    mightyCombatEnabled = bool(map.get("mightyCombatEnabled"), mightyCombatEnabled);
                    mobChampionArmorProtectEnabled = bool(map.get("mobChampionArmorProtectEnabled"), mobChampionArmorProtectEnabled);
                    mobSkillCooldownTicks = intValue(map.get("mobSkillCooldownTicks"), mobSkillCooldownTicks);
                    mobSkillInternalCooldownTicks = intValue(map.get("mobSkillInternalCooldownTicks"), mobSkillInternalCooldownTicks);
                    penaltyLineChance = intValue(map.get("penaltyLineChance"), penaltyLineChance);
                    transformLineChance = intValue(map.get("transformLineChance"), transformLineChance);
                    mobSkillPunchRange = intValue(map.get("mobSkillPunchRange"), mobSkillPunchRange);
                    mobSkillKickRange = intValue(map.get("mobSkillKickRange"), mobSkillKickRange);
                    mobSkillKickThreshold = doubleValue(map.get("mobSkillKickThreshold"), mobSkillKickThreshold);
                    mobSkillCheckInterval = intValue(map.get("mobSkillCheckInterval"), mobSkillCheckInterval);
                    // Clamped so the check interval is never 0 or negative. Example: 0 or -5 in
                    // the file becomes 1, and the rewrite below saves that 1 back to the file.
                    mobSkillCheckInterval = Math.max(1, mobSkillCheckInterval);
                    mobSkillFallProtectionTicks = intValue(map.get("mobSkillFallProtectionTicks"), mobSkillFallProtectionTicks);

                    mobSkillKickJumpHeight = doubleValue(map.get("mobSkillKickJumpHeight"), mobSkillKickJumpHeight);
                    mobSkillKickForward = doubleValue(map.get("mobSkillKickForward"), mobSkillKickForward);
                    mobSkillPunchJumpHeight = doubleValue(map.get("mobSkillPunchJumpHeight"), mobSkillPunchJumpHeight);
                    mobSkillPunchForward = doubleValue(map.get("mobSkillPunchForward"), mobSkillPunchForward);
                    mobSkillWindupTicks = intValue(map.get("mobSkillWindupTicks"), mobSkillWindupTicks);
                    mobSkillPunchWindupTicks = intValue(map.get("mobSkillPunchWindupTicks"), mobSkillPunchWindupTicks);

                    mobSkillKickJumpOverride = doubleValue(map.get("mobSkillKickJumpOverride"), mobSkillKickJumpOverride);
                    penaltyEquipLockSeconds = intValue(map.get("penaltyEquipLockSeconds"), penaltyEquipLockSeconds);
                    lineDisplayRedelayTicks = intValue(map.get("lineDisplayRedelayTicks"), lineDisplayRedelayTicks);
                    removeFormLockClearIntervalTicks = intValue(map.get("removeFormLockClearIntervalTicks"), removeFormLockClearIntervalTicks);
                    // Same clamp as the mob check interval: a value below 1 becomes 1.
                    removeFormLockClearIntervalTicks = Math.max(1, removeFormLockClearIntervalTicks);
                    hudEnabled = bool(map.get("hudEnabled"), hudEnabled);
                    hudTransformCheckInterval = intValue(map.get("hudTransformCheckInterval"), hudTransformCheckInterval);
                    // The HUD fallback interval is clamped the same way.
                    hudTransformCheckInterval = Math.max(1, hudTransformCheckInterval);
                    mouseWheelSwitchRequiresHold = bool(map.get("mouseWheelSwitchRequiresHold"), mouseWheelSwitchRequiresHold);
                    switchPreviewHud = bool(map.get("switchPreviewHud"), switchPreviewHud);
                    switchOnKeyRelease = bool(map.get("switchOnKeyRelease"), switchOnKeyRelease);
                    replaceFlyWithGlide = bool(map.get("replaceFlyWithGlide"), replaceFlyWithGlide);
                    mightyCombatBaseDamageMin = intValue(map.get("mightyCombatBaseDamageMin"), mightyCombatBaseDamageMin);
                    mightyCombatBaseDamageMax = intValue(map.get("mightyCombatBaseDamageMax"), mightyCombatBaseDamageMax);
                    mightyCombatAirMultMin = doubleValue(map.get("mightyCombatAirMultMin"), mightyCombatAirMultMin);
                    mightyCombatAirMultMax = doubleValue(map.get("mightyCombatAirMultMax"), mightyCombatAirMultMax);
                    mightyCombatHeavyMultMin = doubleValue(map.get("mightyCombatHeavyMultMin"), mightyCombatHeavyMultMin);
                    mightyCombatHeavyMultMax = doubleValue(map.get("mightyCombatHeavyMultMax"), mightyCombatHeavyMultMax);
                    mightyCombatSpeedEnabled = bool(map.get("mightyCombatSpeedEnabled"), mightyCombatSpeedEnabled);
                    mightyCombatSpeedStartHit = intValue(map.get("mightyCombatSpeedStartHit"), mightyCombatSpeedStartHit);
                    mightyCombatSpeedDurationTicks = intValue(map.get("mightyCombatSpeedDurationTicks"), mightyCombatSpeedDurationTicks);
                    mightyCombatSpeedActiveTicks = intValue(map.get("mightyCombatSpeedActiveTicks"), mightyCombatSpeedActiveTicks);
                    mightyCombatPunchSaturationCost = doubleValue(map.get("mightyCombatPunchSaturationCost"), mightyCombatPunchSaturationCost);
                    mightyCombatHeavySaturationCost = doubleValue(map.get("mightyCombatHeavySaturationCost"), mightyCombatHeavySaturationCost);
                    mightyCombatPunchHungerCost = doubleValue(map.get("mightyCombatPunchHungerCost"), mightyCombatPunchHungerCost);
                    mightyCombatHeavyHungerCost = doubleValue(map.get("mightyCombatHeavyHungerCost"), mightyCombatHeavyHungerCost);
                    mightyCombatHeavyMagicChance = doubleValue(map.get("mightyCombatHeavyMagicChance"), mightyCombatHeavyMagicChance);
                    mightyCombatHeavySlowTicks = intValue(map.get("mightyCombatHeavySlowTicks"), mightyCombatHeavySlowTicks);
                    mightyCombatHeavySlowChance = doubleValue(map.get("mightyCombatHeavySlowChance"), mightyCombatHeavySlowChance);
                    mightyCombatWeaknessTicks = intValue(map.get("mightyCombatWeaknessTicks"), mightyCombatWeaknessTicks);
                    mightyCombatWeaknessChance = doubleValue(map.get("mightyCombatWeaknessChance"), mightyCombatWeaknessChance);
                    mobCombatEnabled = bool(map.get("mobCombatEnabled"), mobCombatEnabled);
                    mobCombatSpeedActiveTicks = intValue(map.get("mobCombatSpeedActiveTicks"), mobCombatSpeedActiveTicks);
                    mobCombatSpeedCooldownTicks = intValue(map.get("mobCombatSpeedCooldownTicks"), mobCombatSpeedCooldownTicks);
                    mobCombatHeavyEvery = intValue(map.get("mobCombatHeavyEvery"), mobCombatHeavyEvery);
                    mobCombatDazeChance = doubleValue(map.get("mobCombatDazeChance"), mobCombatDazeChance);
                    mobCombatBossDazeChance = doubleValue(map.get("mobCombatBossDazeChance"), mobCombatBossDazeChance);
                    kabutoBulletEnabled = bool(map.get("kabutoBulletEnabled"), kabutoBulletEnabled);
                    kabutoBulletDurationTicks = intValue(map.get("kabutoBulletDurationTicks"), kabutoBulletDurationTicks);
                    faizSymbolDurationTicks = intValue(map.get("faizSymbolDurationTicks"), faizSymbolDurationTicks);
                    faizSymbolParticleCount = intValue(map.get("faizSymbolParticleCount"), faizSymbolParticleCount);
                    faizSymbolParticleSize = doubleValue(map.get("faizSymbolParticleSize"), faizSymbolParticleSize);
                    faizSymbolRadius = doubleValue(map.get("faizSymbolRadius"), faizSymbolRadius);
                    faizSymbolColorRed = intValue(map.get("faizSymbolColorRed"), faizSymbolColorRed);
                    faizSymbolColorGreen = intValue(map.get("faizSymbolColorGreen"), faizSymbolColorGreen);
                    faizSymbolColorBlue = intValue(map.get("faizSymbolColorBlue"), faizSymbolColorBlue);
                    faizCombatEnergyCost = intValue(map.get("faizCombatEnergyCost"), faizCombatEnergyCost);
                    faizCombatCooldownTicks = intValue(map.get("faizCombatCooldownTicks"), faizCombatCooldownTicks);
                    faizSlashMagicDamage = intValue(map.get("faizSlashMagicDamage"), faizSlashMagicDamage);
                    faizSlashMaxDamage = intValue(map.get("faizSlashMaxDamage"), faizSlashMaxDamage);
                    faizStabMagicDamage = intValue(map.get("faizStabMagicDamage"), faizStabMagicDamage);
                    faizSlashReachBlocks = intValue(map.get("faizSlashReachBlocks"), faizSlashReachBlocks);
                    faizExplosionPower = intValue(map.get("faizExplosionPower"), faizExplosionPower);
                    faizExplodeDelayTicks = intValue(map.get("faizExplodeDelayTicks"), faizExplodeDelayTicks);
                    bladeCardEffectEnabled = bool(map.get("bladeCardEffectEnabled"), bladeCardEffectEnabled);
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load settings.json: {}", e.toString());
                // An early return skips the rewrite below, leaves settingsLoaded unchanged and
                // does not reload the flight config. A corrupt or unreadable file therefore stays
                // on disk exactly as the user left it.
                return; // 读不了的文件保留原样，不用当前值覆盖用户的设置
            }
        } else {
            // A missing file is created here from the current in-memory values, which are the
            // defaults on a first run.
            saveSettings();
        }
        // 兜底补全：把 settings.json 缺失的 key 以当前值落盘
        saveSettings();
        // Reached only on the paths that did not return early.
        settingsLoaded = true;
        // 同一文件里的飞行替换开关一并重读
        FlightReplaceConfig.reload();
    }

    /**
     * A LinkedHashMap keeps insertion order, so each _comment_ key is written directly before the
     * setting it describes. The key names must match loadSettings exactly. A renamed key is still
     * saved, but on load its field keeps its current value. Adding a setting needs a field, a load
     * line and a pair of puts here.
     */
    public static synchronized void saveSettings() {
        try {
            Files.createDirectories(dir());
            Path file = dir().resolve("settings.json");
            // settings.json 是 JSON，每个中文注释作为独立的 "_comment" 键写出（Gson 不解析 // 注释）。
            // 加载时 map.get("removeFormLock") 等读固定 key，不受注释键影响，纯给人看的注释。
            Map<String, Object> m = new LinkedHashMap<>();
            // Keys that start with _comment are never read back; loadSettings only fetches fixed
            // setting names.
            m.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            m.put("_comment_removeFormLock", "是否清除 KRC 形态禁止/超时效果：true=清除，false=保留原版");
            m.put("removeFormLock", removeFormLockEnabled);
            m.put("_comment_penaltyEnabled", "吃瘪系统总开关：true=开启，false=关闭");
            m.put("penaltyEnabled", penaltyEnabled);
            m.put("_comment_penaltyThreshold", "吃瘪阈值");
            m.put("penaltyThreshold", penaltyThreshold);
            m.put("_comment_penaltyResetHealth", "吃瘪后恢复到多少血量");
            m.put("penaltyResetHealth", penaltyResetHealth);
            m.put("_comment_penaltyCooldownSeconds", "吃瘪冷却时间（秒）");
            m.put("penaltyCooldownSeconds", penaltyCooldownSeconds);
            m.put("_comment_explosionPower", "吃瘪爆炸强度（0=关闭爆炸）");
            m.put("explosionPower", explosionPower);
            m.put("_comment_knockbackStrength", "吃瘪击退强度（0=关闭击退）");
            m.put("knockbackStrength", knockbackStrength);
            m.put("_comment_creativeImmune", "创造模式是否免疫吃瘪");
            m.put("creativeImmune", creativeImmune);
            m.put("_comment_maskPenaltyEnabled", "面具吃瘪开关：致命伤时自动摘面具 + 四槽锁定");
            m.put("maskPenaltyEnabled", maskPenaltyEnabled);
            m.put("_comment_maskIchigoAnimationEnabled", "1号面具变身动画开关：false=不播动画，直接戴面具");
            m.put("maskIchigoAnimationEnabled", maskIchigoAnimationEnabled);
            m.put("_comment_maskV3AnimationEnabled", "V3面具变身动画开关：false=不播动画，直接戴面具");
            m.put("maskV3AnimationEnabled", maskV3AnimationEnabled);
            m.put("_comment_krcsmCompatEnabled", "krcsm 车兵变身动作总开关：false=不接管，直接给盔甲");
            m.put("krcsmCompatEnabled", krcsmCompatEnabled);
            m.put("_comment_ryukiSeriesAnimationEnabled", "龙骑系列变身动作总开关：false=整个龙骑系列（含镜世界剑）都不播变身动画，直接给盔甲");
            m.put("ryukiSeriesAnimationEnabled", ryukiSeriesAnimationEnabled);
            m.put("_comment_krcsmRiders", "krcsm 单骑士开关（默认全 true）");
            Map<String, Boolean> km = new LinkedHashMap<>();
            // Each rider's effective value is written, so serials that were never configured
            // appear explicitly: kiva and fourze as false, the rest as true.
            for (String k : KRC_SM_RIDERS) km.put(k, isKrcsmRiderEnabled(k));
            m.put("krcsmRiders", km);
            m.put("_comment_penaltyLinesEnabled", "吃瘪台词开关");
            m.put("penaltyLinesEnabled", penaltyLinesEnabled);
            m.put("_comment_transformLinesEnabled", "变身台词开关");
            m.put("transformLinesEnabled", transformLinesEnabled);
            m.put("_comment_switchCooldownTicks", "玩家切换形态的连按保护（tick，20 tick=1秒）");
            m.put("switchCooldownTicks", switchCooldownTicks);
            m.put("_comment_mobSkillsEnabled", "怪物骑士自动放拳/踢总开关");
            m.put("mobSkillsEnabled", mobSkillsEnabled);
            m.put("_comment_timeStopSoundEnabled", "时之钟联动时停技能音效开关（开始正放+结束倒放）");
            m.put("timeStopSoundEnabled", timeStopSoundEnabled);
            m.put("_comment_mightyCombatEnabled", "玩家格斗动画开关（穿整套KRC盔甲+空手时播放格斗动画）");
            m.put("mightyCombatEnabled", mightyCombatEnabled);
            m.put("_comment_mobChampionArmorProtectEnabled", "Mob Champions盔甲保护：KRC骑士怪人或已穿KRC盔甲的怪物，不被Mob Champions替换盔甲");
            m.put("mobChampionArmorProtectEnabled", mobChampionArmorProtectEnabled);
            m.put("_comment_mobSkillCooldownTicks", "怪物骑士技能冷却（tick，300=15秒）");
            m.put("mobSkillCooldownTicks", mobSkillCooldownTicks);
            m.put("_comment_mobSkillInternalCooldownTicks", "怪物骑士额外内部冷却（tick，400=20秒）");
            m.put("mobSkillInternalCooldownTicks", mobSkillInternalCooldownTicks);
            m.put("_comment_penaltyLineChance", "吃瘪台词触发概率（0-100）");
            m.put("penaltyLineChance", penaltyLineChance);
            m.put("_comment_transformLineChance", "变身台词触发概率（0-100）");
            m.put("transformLineChance", transformLineChance);
            m.put("_comment_mobSkillPunchRange", "怪物骑士拳触发距离（格）");
            m.put("mobSkillPunchRange", mobSkillPunchRange);
            m.put("_comment_mobSkillKickRange", "怪物骑士踢触发距离（格）");
            m.put("mobSkillKickRange", mobSkillKickRange);
            m.put("_comment_mobSkillKickThreshold", "怪物骑士踢触发血量比例（0.5=目标血量一半）");
            m.put("mobSkillKickThreshold", mobSkillKickThreshold);
            m.put("_comment_mobSkillCheckInterval", "怪物技能触发判定间隔（tick）");
            m.put("mobSkillCheckInterval", mobSkillCheckInterval);
            m.put("_comment_mobSkillFallProtectionTicks", "怪物技能摔落保护时长（tick）");
            m.put("mobSkillFallProtectionTicks", mobSkillFallProtectionTicks);
            m.put("_comment_mobSkillKickJumpHeight", "怪物骑士踢起跳高度");
            m.put("mobSkillKickJumpHeight", mobSkillKickJumpHeight);
            m.put("_comment_mobSkillKickForward", "怪物骑士踢前冲距离");
            m.put("mobSkillKickForward", mobSkillKickForward);
            m.put("_comment_mobSkillPunchJumpHeight", "怪物骑士拳起跳高度");
            m.put("mobSkillPunchJumpHeight", mobSkillPunchJumpHeight);
            m.put("_comment_mobSkillPunchForward", "怪物骑士拳前冲距离");
            m.put("mobSkillPunchForward", mobSkillPunchForward);
            m.put("_comment_mobSkillWindupTicks", "你寿发动前摆动作时长（tick）");
            m.put("mobSkillWindupTicks", mobSkillWindupTicks);
            m.put("_comment_mobSkillPunchWindupTicks", "拳技发动前摆动作时长（tick）");
            m.put("mobSkillPunchWindupTicks", mobSkillPunchWindupTicks);
            m.put("_comment_mobSkillKickJumpOverride", "踢技跳跃高度覆盖值");
            m.put("mobSkillKickJumpOverride", mobSkillKickJumpOverride);
            m.put("_comment_penaltyEquipLockSeconds", "吃瘪后禁止穿甲时长（秒）");
            m.put("penaltyEquipLockSeconds", penaltyEquipLockSeconds);
            m.put("_comment_lineDisplayRedelayTicks", "台词延长显示重发间隔（tick，40=2秒，配合原版3秒共约5秒）");
            m.put("lineDisplayRedelayTicks", lineDisplayRedelayTicks);
            m.put("_comment_removeFormLockClearIntervalTicks", "形态禁止兜底清除间隔（tick）");
            m.put("removeFormLockClearIntervalTicks", removeFormLockClearIntervalTicks);
            m.put("_comment_hudEnabled", "HUD 技能图标总开关");
            m.put("hudEnabled", hudEnabled);
            m.put("_comment_hudTransformCheckInterval", "HUD 变身状态兜底刷新间隔（tick）");
            m.put("hudTransformCheckInterval", hudTransformCheckInterval);
            m.put("_comment_mouseWheelSwitchRequiresHold", "滚轮切换是否需要按住 Ctrl+V（true=按住才可用，false=裸滚轮也可切换）");
            m.put("mouseWheelSwitchRequiresHold", mouseWheelSwitchRequiresHold);
            m.put("_comment_switchPreviewHud", "是否显示左下角形态预览 HUD");
            m.put("switchPreviewHud", switchPreviewHud);
            m.put("_comment_switchOnKeyRelease", "松开 Ctrl+V 后确认切换（true=松开切换，false=滚动立即切换）");
            m.put("switchOnKeyRelease", switchOnKeyRelease);
            m.put("_comment_replaceFlyWithGlide", "飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果");
            m.put("replaceFlyWithGlide", replaceFlyWithGlide);
            m.put("_comment_mightyCombatBaseDamageMin", "格斗基础伤害下限（无攻击 buff 时随机下限）");
            m.put("mightyCombatBaseDamageMin", mightyCombatBaseDamageMin);
            m.put("_comment_mightyCombatBaseDamageMax", "格斗基础伤害上限（无攻击 buff 时随机上限）");
            m.put("mightyCombatBaseDamageMax", mightyCombatBaseDamageMax);
            m.put("_comment_mightyCombatAirMultMin", "空中跳跃拳伤害倍率下限");
            m.put("mightyCombatAirMultMin", mightyCombatAirMultMin);
            m.put("_comment_mightyCombatAirMultMax", "空中跳跃拳伤害倍率上限");
            m.put("mightyCombatAirMultMax", mightyCombatAirMultMax);
            m.put("_comment_mightyCombatHeavyMultMin", "重击（终击拳/重拳）伤害倍率下限");
            m.put("mightyCombatHeavyMultMin", mightyCombatHeavyMultMin);
            m.put("_comment_mightyCombatHeavyMultMax", "重击（终击拳/重拳）伤害倍率上限");
            m.put("mightyCombatHeavyMultMax", mightyCombatHeavyMultMax);
            m.put("_comment_mightyCombatSpeedEnabled", "格斗连击攻速加速总开关：true=命中越多出拳越快，false=关闭（恢复固定出拳间隔）");
            m.put("mightyCombatSpeedEnabled", mightyCombatSpeedEnabled);
            m.put("_comment_mightyCombatSpeedStartHit", "第几拳开始触发加速（默认 3=第 3 拳命中触发加速）");
            m.put("mightyCombatSpeedStartHit", mightyCombatSpeedStartHit);
            m.put("_comment_mightyCombatSpeedDurationTicks", "加速结束后进入冷却的时长（tick，400=20 秒，冷却中出拳为普通速度且不扣费，冷却结束下一次命中重新触发）");
            m.put("mightyCombatSpeedDurationTicks", mightyCombatSpeedDurationTicks);
            m.put("_comment_mightyCombatSpeedActiveTicks", "加速持续时长（tick，90=4.5 秒，第 3 拳命中触发后计时，时间到自动进冷却；饱和/饥饿扣完提前结束）");
            m.put("mightyCombatSpeedActiveTicks", mightyCombatSpeedActiveTicks);
            m.put("_comment_mightyCombatPunchSaturationCost", "普拳加速中每命中一拳扣饱和度（点数，默认 1.0，先扣饱和度，饱和归零后转扣饥饿）");
            m.put("mightyCombatPunchSaturationCost", mightyCombatPunchSaturationCost);
            m.put("_comment_mightyCombatHeavySaturationCost", "重拳加速中每命中一拳扣饱和度（点数，默认 1.8，先扣饱和度，饱和归零后转扣饥饿）");
            m.put("mightyCombatHeavySaturationCost", mightyCombatHeavySaturationCost);
            m.put("_comment_mightyCombatPunchHungerCost", "饱和度扣完后，普拳每命中一拳扣饥饿值（点数，默认 1.0，整数刻度按四舍五入，饥饿也扣完直接结束加速进冷却）");
            m.put("mightyCombatPunchHungerCost", mightyCombatPunchHungerCost);
            m.put("_comment_mightyCombatHeavyHungerCost", "饱和度扣完后，重拳每命中一拳扣饥饿值（点数，默认 1.8，整数刻度按四舍五入，饥饿也扣完直接结束加速进冷却）");
            m.put("mightyCombatHeavyHungerCost", mightyCombatHeavyHungerCost);
            m.put("_comment_mightyCombatHeavyMagicChance", "重拳连段魔法伤害概率（0~1，默认 0.1=1/10，剩余为普通物理伤害）");
            m.put("mightyCombatHeavyMagicChance", mightyCombatHeavyMagicChance);
            m.put("_comment_mightyCombatHeavySlowTicks", "重拳命中触发迟缓 IV 持续时长（tick，80=4 秒）");
            m.put("mightyCombatHeavySlowTicks", mightyCombatHeavySlowTicks);
            m.put("_comment_mightyCombatHeavySlowChance", "重拳命中触发迟缓 IV 的概率（0~1，默认 0.1667=1/6，触发后持续 4 秒）");
            m.put("mightyCombatHeavySlowChance", mightyCombatHeavySlowChance);
            m.put("_comment_mightyCombatWeaknessTicks", "真重击命中触发虚弱 III 的持续时长（tick，80=4 秒）");
            m.put("mightyCombatWeaknessTicks", mightyCombatWeaknessTicks);
            m.put("_comment_mightyCombatWeaknessChance", "真重击命中触发虚弱 III 的概率（0~1，默认 0.2=1/5，触发后持续 4 秒）");
            m.put("mightyCombatWeaknessChance", mightyCombatWeaknessChance);
            m.put("_comment_mobCombatEnabled", "怪物骑士格斗总开关（加速 + 重击 + 懵逼），false=怪物骑士恢复不加速不懵逼");
            m.put("mobCombatEnabled", mobCombatEnabled);
            m.put("_comment_mobCombatSpeedActiveTicks", "怪物骑士加速持续时长（tick，90=4.5 秒，第一拳命中即进入）");
            m.put("mobCombatSpeedActiveTicks", mobCombatSpeedActiveTicks);
            m.put("_comment_mobCombatSpeedCooldownTicks", "怪物骑士加速结束后的冷却（tick，400=20 秒）");
            m.put("mobCombatSpeedCooldownTicks", mobCombatSpeedCooldownTicks);
            m.put("_comment_mobCombatHeavyEvery", "每几击算一次重击（默认 3=第 3 击为重击）");
            m.put("mobCombatHeavyEvery", mobCombatHeavyEvery);
            m.put("_comment_mobCombatDazeChance", "怪物骑士重击给玩家挂懵逼的概率（0~1，默认 0.1）");
            m.put("mobCombatDazeChance", mobCombatDazeChance);
            m.put("_comment_mobCombatBossDazeChance", "怪物骑士 BOSS 重击挂懵逼概率（默认 0.05，之后还会过一遍 BOSS 50% 免疫）");
            m.put("mobCombatBossDazeChance", mobCombatBossDazeChance);
            m.put("_comment_kabutoBulletEnabled", "甲斗子弹时间总开关：true=开启（甲斗形态拳键 F 触发 BULLET，需装 timeclock），false=关闭回落通用骑士拳");
            m.put("kabutoBulletEnabled", kabutoBulletEnabled);
            m.put("_comment_kabutoBulletDurationTicks", "甲斗子弹时间时长（tick，140=7秒，timeclock 变速到期自动恢复）");
            m.put("kabutoBulletDurationTicks", kabutoBulletDurationTicks);
            m.put("_comment_faizSymbolDurationTicks", "555骑士踢∅符号持续时间（tick，20=1秒）");
            m.put("faizSymbolDurationTicks", faizSymbolDurationTicks);
            m.put("_comment_faizSymbolParticleCount", "555骑士踢∅符号粒子数量");
            m.put("faizSymbolParticleCount", faizSymbolParticleCount);
            m.put("_comment_faizSymbolParticleSize", "555骑士踢∅符号粒子大小");
            m.put("faizSymbolParticleSize", faizSymbolParticleSize);
            m.put("_comment_faizSymbolRadius", "555骑士踢∅符号半径（格）");
            m.put("faizSymbolRadius", faizSymbolRadius);
            m.put("_comment_faizSymbolColorRed", "555骑士踢∅符号颜色-红（0-255）");
            m.put("faizSymbolColorRed", faizSymbolColorRed);
            m.put("_comment_faizSymbolColorGreen", "555骑士踢∅符号颜色-绿（0-255）");
            m.put("faizSymbolColorGreen", faizSymbolColorGreen);
            m.put("_comment_faizSymbolColorBlue", "555骑士踢∅符号颜色-蓝（0-255）");
            m.put("faizSymbolColorBlue", faizSymbolColorBlue);
            m.put("_comment_faizCombatEnergyCost", "55斩击/刺击每次消耗能量值");
            m.put("faizCombatEnergyCost", faizCombatEnergyCost);
            m.put("_comment_faizCombatCooldownTicks", "55斩击/刺击冷却（tick，600=30秒，各自独立）");
            m.put("faizCombatCooldownTicks", faizCombatCooldownTicks);
            m.put("_comment_faizSlashMagicDamage", "55斩击单次魔法伤害（点，磁刚穿过目标一次）");
            m.put("faizSlashMagicDamage", faizSlashMagicDamage);
            m.put("_comment_faizSlashMaxDamage", "55斩击单目标伤害上限（点，每目标只判一次）");
            m.put("faizSlashMaxDamage", faizSlashMaxDamage);
            m.put("_comment_faizStabMagicDamage", "55骑士拳（刺击）单次魔法伤害（点）");
            m.put("faizStabMagicDamage", faizStabMagicDamage);
            m.put("_comment_faizSlashReachBlocks", "55斩击弧光推进距离（格）");
            m.put("faizSlashReachBlocks", faizSlashReachBlocks);
            m.put("_comment_faizExplosionPower", "55斩击/刺击命中爆炸强度（MOB级不破坏地形，KRC原版=3）");
            m.put("faizExplosionPower", faizExplosionPower);
            m.put("_comment_faizExplodeDelayTicks", "55斩击/刺击命中标记延迟爆炸时间（tick，40=2秒，按KRC原版）");
            m.put("faizExplodeDelayTicks", faizExplodeDelayTicks);
            m.put("_comment_bladeCardEffectEnabled", "剑变身卡牌特效开关：true=保留卡牌穿过特效，false=关闭特效但变身动作与盔甲出现时机不变");
            m.put("bladeCardEffectEnabled", bladeCardEffectEnabled);
            // The whole file is replaced in one writeString call. An IOException is logged and not
            // rethrown, so callers cannot tell whether the write succeeded.
            Files.writeString(file, GSON.toJson(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save settings.json: {}", e.toString());
        }
    }

    /**
     * Only a real JSON boolean counts. A string such as "true" or a number falls back to the
     * default.
     */
    private static boolean bool(Object o, boolean d) { return o instanceof Boolean ? (Boolean) o : d; }
    /**
     * Number.intValue on the Double that Gson produces truncates toward zero, and it saturates on
     * overflow. Example: 40.9 becomes 40, -1.5 becomes -1, and 1e12 becomes Integer.MAX_VALUE.
     */
    private static int intValue(Object o, int d) { return o instanceof Number ? ((Number) o).intValue() : d; }
    /**
     * Any JSON number is accepted as-is. A non-number, such as a quoted "0.5", keeps the default.
     */
    private static double doubleValue(Object o, double d) { return o instanceof Number ? ((Number) o).doubleValue() : d; }

    // --------------------------------------------------------------------------
    // weapon_mappings.json —— 形态 -> 武器列表（可编辑 JSON）
    // --------------------------------------------------------------------------

    private static final Map<String, List<String>> weaponMappings = new ConcurrentHashMap<>();
    /**
     * Set at the start of loadWeaponMappings, before the file is read, so it reads true even if
     * that read fails.
     */
    private static boolean mappingsLoaded = false;

    /**
     * Built-in defaults are inserted first, and then each file entry replaces the default with the
     * same key. Defaults whose keys are absent from the file stay in place, so deleting a line
     * from the file does not remove a default. Broken-weapon records reload at the end, since both
     * are global files.
     */
    public static synchronized void loadWeaponMappings() {
        mappingsLoaded = true;
        weaponMappings.clear();
        // 先写入内置默认，再用盘上文件中的条目覆盖
        putDefault("kamenridercraft:kuuga_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:kuuga_rising_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_rising_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_rising_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:rx_core", "kamenridercraft:revolcane");
        putDefault("kamenridercraft:robo_core", "kamenridercraft:vortech_shooter");
        putDefault("kamenridercraft:bio_core", "kamenridercraft:bio_blade");
        putDefault("kamenridercraft:agito_storm", "kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_flame", "kamenridercraft:flame_saber");
        // A comma in the id string yields a two-weapon list: flame_saber, then storm_halberd.
        putDefault("kamenridercraft:agito_trinity", "kamenridercraft:flame_saber,kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_burning", "kamenridercraft:shining_caliber_summoned");
        putDefault("kamenridercraft:agito_shining", "kamenridercraft:shining_caliber");
        putDefault("kamenridercraft:speedshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:wildshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:technicshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:deadheatshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:formulashift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:mighty_action_x_gashat", "kamenridercraft:gashacon_breaker");
        putDefault("kamenridercraft:rising_hopper_progrisekey", "kamenridercraft:progrise_hopper_blade");
        putDefault("kamenridercraft:decade_card", "kamenridercraft:ride_booker");
        putDefault("kamenridercraft:geats_rider_core_id", "kamenridercraft:magnum_shooter_40x");

        Path file = dir().resolve("weapon_mappings.json");
        if (!Files.exists(file)) {
            // A missing file is only marked dirty here. It is written with the defaults once the
            // 40-tick countdown runs out, or at server stop.
            saveWeaponMappings();
        } else {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // The whole file is parsed before any entry is applied. A parse error therefore
                // leaves only the defaults, never a partial mix, and the error is logged.
                Map<String, List<String>> loaded = GSON.fromJson(json, new TypeToken<Map<String, List<String>>>(){}.getType());
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> e : loaded.entrySet()) {
                        // Null keys, null lists and empty lists are skipped. An empty list in the
                        // file leaves the built-in default for that form in place.
                        if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                        // Each list is copied into a fresh ArrayList, so later in-place edits do
                        // not depend on the list type that Gson produced.
                        weaponMappings.put(e.getKey(), new ArrayList<>(e.getValue()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load weapon_mappings.json: {}", e.toString());
            }
        }
        loadBrokenWeapons();
    }

    // ---- 破损武器记录（全局）----
    // 格式：key("serial|rider"，或旧版纯 serial) -> 破损物品ID列表
    // 同serial不同rider各自独立。向后兼容：旧 key 等于纯 serial 时按前缀兜底。
    private static final Map<String, List<String>> brokenWeapons = new ConcurrentHashMap<>();

    /** 清空当前世界的缓存数据。 */
    public static synchronized void clearWorldState() {
        // Called when switching worlds. It empties the three per-world caches and resets the dirty
        // flags for remembered forms and form weapons. Pending writes of those two files are
        // dropped instead of landing in the next world's folder, so to keep changes, call
        // flushPendingSaves before this.
        rememberedForms.clear();
        formWeaponB64.clear();
        lastForm.clear();
        rememberedFormsDirty = false;
        formWeaponsDirty = false;
    }

    public static synchronized void loadBrokenWeapons() {
        // The map is cleared first, so keys deleted from the file disappear. With no file, the map
        // ends up empty.
        brokenWeapons.clear();
        Path file = dir().resolve("broken_weapons.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Map<String, List<String>> loaded = GSON.fromJson(json, new TypeToken<Map<String, List<String>>>(){}.getType());
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> e : loaded.entrySet()) {
                        if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                        brokenWeapons.put(e.getKey(), new ArrayList<>(e.getValue()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load broken_weapons.json: {}", e.toString());
            }
        }
    }

    /**
     * Delayed write: each call restarts the shared 40-tick countdown. Example: saves at tick 0 and
     * at tick 30 write once, around tick 70. Since the counter is shared, any save* call also
     * postpones every other pending file write.
     */
    public static synchronized void saveBrokenWeapons() {
        brokenWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Called only from flushPendingSaves, which runs it while holding the class lock.
     */
    private static synchronized void writeBrokenWeapons() {
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("broken_weapons.json"), GSON.toJson(brokenWeapons), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save broken_weapons.json: {}", e.toString());
        }
    }

    /** 该槽口下该武器是否已破损。key 为 "serial|rider" 或纯 serial */
    public static boolean isWeaponBroken(String key, String itemId) {
        // A null key or null item id is never reported as broken.
        if (key == null || itemId == null) return false;
        List<String> lst = brokenWeapons.get(key);
        // An exact key match wins first. Otherwise the scan treats key as a plain serial and
        // checks every "key|rider" bucket. Example: isWeaponBroken("s","x") with only {"s|r1":[x]}
        // returns true. The scan walks all keys each time there is no exact hit.
        if (lst != null && lst.contains(itemId)) return true;
        // 传入纯 serial 时匹配其下所有 "serial|rider" 键
        for (Map.Entry<String, List<String>> e : brokenWeapons.entrySet()) {
            if (e.getKey().startsWith(key + "|")) {
                List<String> v = e.getValue();
                if (v != null && v.contains(itemId)) return true;
            }
        }
        return false;
    }

    /** 标记槽口下某武器已破损。key="serial|rider" */
    public static void markWeaponBroken(String key, String itemId) {
        if (key == null || itemId == null) return;
        // This creates the bucket on first use. The save is scheduled only when the id is new, so
        // marking the same weapon twice writes nothing extra.
        List<String> lst = brokenWeapons.computeIfAbsent(key, k -> new ArrayList<>());
        if (!lst.contains(itemId)) {
            lst.add(itemId);
            saveBrokenWeapons();
        }
    }

    /** 清除破损记录。key="serial|rider" */
    public static void clearWeaponBroken(String key, String itemId) {
        if (key == null || itemId == null) return;
        List<String> lst = brokenWeapons.get(key);
        // Only the exact key is touched; buckets that isWeaponBroken matches by prefix are left
        // alone. When the last id is removed, the key goes too, so no empty lists are saved.
        if (lst != null && lst.remove(itemId)) {
            if (lst.isEmpty()) brokenWeapons.remove(key);
            saveBrokenWeapons();
        }
    }

    /** 按 serial+rider 查破损；无该键时回落旧的纯 serial 桶 */
    public static boolean isWeaponBrokenForForm(String serial, String rider, String itemId) {
        // Resolution rule: once a "serial|rider" bucket exists, the plain serial bucket is no
        // longer consulted, even when the item is missing from the new bucket. Example: {"s":[a]}
        // reports a as broken for rider r. After markWeaponBrokenForForm("s","r","b") the map is
        // {"s":[a],"s|r":[a,b]}, and lookups for r read only "s|r".
        if (serial == null || rider == null || itemId == null) return false;
        // 优先 "serial|rider" 桶
        String k = serial + "|" + rider;
        List<String> lst = brokenWeapons.get(k);
        if (lst != null) return lst.contains(itemId);
        // 向后兼容：纯 serial 桶
        lst = brokenWeapons.get(serial);
        return lst != null && lst.contains(itemId);
    }

    /** 按 serial+rider 标记破损 */
    public static void markWeaponBrokenForForm(String serial, String rider, String itemId) {
        if (serial == null || rider == null || itemId == null) return;
        // 迁移：若该骑士尚无新 key 记录，把旧 serial 桶记录拷过来，避免旧记录丢失
        String k = serial + "|" + rider;
        // The old bucket is copied, not moved, so other riders under the same serial still fall
        // back to it. If itemId was already in the old list, nothing new is added below, so no
        // save is scheduled for the copied bucket by this call.
        if (!brokenWeapons.containsKey(k)) {
            List<String> old = brokenWeapons.get(serial);
            if (old != null && !old.isEmpty()) brokenWeapons.put(k, new ArrayList<>(old));
        }
        List<String> lst = brokenWeapons.computeIfAbsent(k, x -> new ArrayList<>());
        if (!lst.contains(itemId)) {
            lst.add(itemId);
            saveBrokenWeapons();
        }
    }

    /** 按 serial+rider 清除破损 */
    public static void clearWeaponBrokenForForm(String serial, String rider, String itemId) {
        if (serial == null || rider == null || itemId == null) return;
        String k = serial + "|" + rider;
        // 优先新 key；无则回落旧 serial 桶（兼容旧数据），与 isWeaponBrokenForForm 解析结果一致
        String targetKey = brokenWeapons.containsKey(k) ? k : serial;
        List<String> lst = brokenWeapons.get(targetKey);
        if (lst != null && lst.remove(itemId)) {
            // When a rider's own bucket empties and is removed, later lookups for that rider fall
            // back to the plain serial bucket again. Example: {"s":[a],"s|r":[b]}; clearing b for
            // r deletes "s|r", and a then counts as broken for r again.
            if (lst.isEmpty()) brokenWeapons.remove(targetKey);
            saveBrokenWeapons();
        }
    }

    /**
     * Splits on commas, trims each piece and drops blank pieces, then replaces any existing entry.
     * Example: " a , ,b" becomes [a, b].
     */
    private static void putDefault(String form, String ids) {
        List<String> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            String t = id.trim();
            if (!t.isEmpty()) list.add(t);
        }
        weaponMappings.put(form, list);
    }

    /**
     * Like the other save* methods, this only marks the file dirty; the write happens in
     * flushPendingSaves.
     */
    public static synchronized void saveWeaponMappings() {
        weaponMappingsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeWeaponMappings() {
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("weapon_mappings.json"), GSON.toJson(weaponMappings), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save weapon_mappings.json: {}", e.toString());
        }
    }

    public static boolean mappingsLoaded() { return mappingsLoaded; }
    /**
     * Returns the live map. A caller that changes it directly marks nothing dirty, and the change
     * reaches disk only with a later save.
     */
    public static Map<String, List<String>> weaponMappings() { return weaponMappings; }

    /** 设置某形态的武器列表，null/空=从映射中移除 */
    public static void setWeaponMapping(String form, List<String> weapons) {
        // A null or empty list removes the entry. Otherwise a copy is stored, so the caller's list
        // can change afterwards. A null form makes ConcurrentHashMap throw NullPointerException.
        if (weapons == null || weapons.isEmpty()) weaponMappings.remove(form);
        else weaponMappings.put(form, new ArrayList<>(weapons));
        saveWeaponMappings();
    }

    // --------------------------------------------------------------------------
    // remembered_forms.json —— 玩家记住的形态
    // --------------------------------------------------------------------------

    // 每个世界独立的缓存；换世界重载。
    private static final Map<String, List<String>> rememberedForms = new ConcurrentHashMap<>();
    // ---- per-player remembered forms ----

    public static synchronized void loadRememberedForms() {
        // The map is cleared first; a missing file leaves this world with no remembered forms.
        rememberedForms.clear();
        Path file = worldDataDir().resolve("remembered_forms.json");
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Map<String, List<String>> loaded = GSON.fromJson(json, new TypeToken<Map<String, List<String>>>() {}.getType());
            if (loaded != null) {
                rememberedForms.clear();
                // Null lists in the file become empty lists, and every list is copied into a
                // mutable ArrayList, so callers can add to it in place.
                loaded.forEach((k, v) -> rememberedForms.put(k, v == null ? new ArrayList<>() : new ArrayList<>(v)));
            }
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to load remembered_forms.json: {}", e.toString());
        }
    }

    /**
     * Remembered forms share the delayed write. The file path is worked out at flush time, not at
     * this call.
     */
    public static synchronized void saveRememberedForms() {
        rememberedFormsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeRememberedForms() {
        try {
            Files.createDirectories(worldDataDir());
            // worldDataDir() is read when the write runs, so if setWorldDir changed the folder
            // after a save was scheduled, the data goes to the new folder.
            Files.writeString(worldDataDir().resolve("remembered_forms.json"), GSON.toJson(rememberedForms), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save remembered_forms.json: {}", e.toString());
        }
    }

    /** 记忆库按 (uuid|rider) 拆分，每骑士独立收藏，不叠加。 */
    public static String rememberedFormKey(UUID uuid, String rider) {
        // Example: rider "kuuga" gives "<uuid>|kuuga", and a null rider gives "<uuid>|". Neither
        // matches the legacy bare "<uuid>" key, so rider-keyed and legacy lists stay separate.
        return uuid + "|" + (rider == null ? "" : rider);
    }

    public static List<String> rememberedForms(UUID uuid, String rider) {
        // A lookup alone inserts an empty list for a new key. The returned list is live, and
        // in-place changes by the caller are only saved if something later marks the file dirty.
        return rememberedForms.computeIfAbsent(rememberedFormKey(uuid, rider), k -> new ArrayList<>());
    }

    /** 旧版只按 uuid 存的记忆，用于兼容读取。 */
    public static List<String> legacyRememberedForms(UUID uuid) {
        // Unlike the other lookups, this creates no entry; it returns null when the player has no
        // legacy list.
        return rememberedForms.get(uuid.toString());
    }

    public static boolean hasRememberedFormsKey(String key) {
        return rememberedForms.containsKey(key);
    }

    public static void putRememberedForms(String key, List<String> forms) {
        // The caller's list object itself is stored, so later changes the caller makes to it show
        // up in the cache.
        rememberedForms.put(key, forms);
        saveRememberedForms();
    }

    public static List<String> rememberedForms(UUID uuid) {
        // A legacy lookup also creates an empty "<uuid>" entry when none exists.
        return rememberedForms.computeIfAbsent(uuid.toString(), k -> new ArrayList<>());
    }

    public static Map<String, List<String>> rememberedFormsAll() {
        return rememberedForms;
    }

    public static void rememberForm(UUID uuid, String rider, String form) {
        // Null or empty forms are ignored, and duplicates are skipped, so a save is only scheduled
        // when the list actually grows.
        if (form == null || form.isEmpty()) return;
        List<String> list = rememberedForms(uuid, rider);
        if (!list.contains(form)) {
            list.add(form);
            saveRememberedForms();
        }
    }

    /** 兼容旧 rider 为空的调用。 */
    public static void rememberForm(UUID uuid, String form) {
        // Adds to the bare-uuid list. Duplicates are skipped, and a save happens only on an actual
        // add.
        List<String> list = rememberedForms(uuid);
        if (!list.contains(form)) {
            list.add(form);
            saveRememberedForms();
        }
    }

    public static void forgetForm(UUID uuid, String rider, String form) {
        List<String> list = rememberedForms(uuid, rider);
        // remove(Object) drops only the first matching entry, and a save is scheduled only when
        // something was removed. Calling this for an unknown rider still creates an empty list
        // through the lookup.
        if (list.remove(form)) saveRememberedForms();
    }

    /** 兼容旧 rider 为空的调用。 */
    public static void forgetForm(UUID uuid, String form) {
        List<String> list = rememberedForms(uuid);
        if (list.remove(form)) saveRememberedForms();
    }

    // --------------------------------------------------------------------------
    // form_weapons.json —— 单武器存档（key -> base64 编码的武器数据）
    // --------------------------------------------------------------------------

    private static final Map<String, String> formWeaponB64 = new ConcurrentHashMap<>();

    // 合法 key：以 '|' 分隔的 3~5 段，除最后一段外都不能为空
    private static boolean validFormWeaponKey(String key) {
        if (key == null) return false;
        int prefixEnd = key.indexOf('|');
        if (prefixEnd <= 0) return false;
        int nameEnd = key.indexOf('|', prefixEnd + 1);
        if (nameEnd <= prefixEnd + 1) return false;
        int slotEnd = key.indexOf('|', nameEnd + 1);
        if (slotEnd < 0) return true;
        if (slotEnd <= nameEnd + 1) return false;
        int spinEnd = key.indexOf('|', slotEnd + 1);
        if (spinEnd < 0) return true;
        if (spinEnd <= slotEnd + 1) return false;
        return key.indexOf('|', spinEnd + 1) < 0;
    }

    public static synchronized void loadFormWeapons() {
        // The map is cleared first, so a missing file leaves this world with no stored weapons.
        formWeaponB64.clear();
        Path file = worldDataDir().resolve("form_weapons.json");
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Map<String, String> loaded = GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            if (loaded != null) {
                formWeaponB64.clear();
                loaded.forEach((k, v) -> {
                    // Entries with invalid keys or null values are dropped here. They vanish from
                    // the file the next time it is written.
                    if (validFormWeaponKey(k) && v != null) formWeaponB64.put(k, v);
                });
            }
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to load form_weapons.json: {}", e.toString());
        }
    }

    public static synchronized void saveFormWeapons() {
        formWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeFormWeapons() {
        try {
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("form_weapons.json"), GSON.toJson(formWeaponB64), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save form_weapons.json: {}", e.toString());
        }
    }

    /**
     * These flags are plain booleans. They are set and cleared inside synchronized methods, and
     * the tick handler reads them.
     */
    private static boolean weaponMappingsDirty = false;
    private static boolean rememberedFormsDirty = false;
    private static boolean formWeaponsDirty = false;
    private static boolean brokenWeaponsDirty = false;
    private static boolean lastFormDirty = false;
    /**
     * Ticks left before the shared delayed write. 0 means nothing is counting down.
     */
    private static int saveDelayTicks = 0;

    /**
     * Writes each dirty file in a fixed order and clears its flag even if that write failed and
     * was only logged. A failed write is therefore not retried until the next change. The world
     * files go to worldDataDir() as it is now, so flush before changing the world folder.
     */
    public static synchronized void flushPendingSaves() {
        if (weaponMappingsDirty) { writeWeaponMappings(); weaponMappingsDirty = false; }
        if (rememberedFormsDirty) { writeRememberedForms(); rememberedFormsDirty = false; }
        if (formWeaponsDirty) { writeFormWeapons(); formWeaponsDirty = false; }
        if (brokenWeaponsDirty) { writeBrokenWeapons(); brokenWeaponsDirty = false; }
        if (lastFormDirty) { writeLastForm(); lastFormDirty = false; }
        saveDelayTicks = 0;
    }

    /**
     * These static handlers only run if the class is registered on the game event bus. Example:
     * one save at tick 0 sets 40, each Post tick subtracts 1, and the 40th tick flushes, about two
     * seconds at 20 ticks per second. The counter only moves while at least one file is dirty.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (saveDelayTicks > 0 && (weaponMappingsDirty || rememberedFormsDirty ||
                formWeaponsDirty || brokenWeaponsDirty || lastFormDirty)) {
            saveDelayTicks--;
            if (saveDelayTicks <= 0) flushPendingSaves();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // This flushes at once, regardless of the countdown, so changes made in the last 40 ticks
        // still reach disk at shutdown.
        flushPendingSaves();
    }

    public static String getFormWeaponB64(String key) {
        // Returns null when no weapon is stored under the key.
        return formWeaponB64.get(key);
    }

    /**
     * A null or empty prefix returns an empty list, not every key. The match is a raw startsWith:
     * "<uuid>|s" also matches "<uuid>|s2|...", so callers need a trailing '|' to match one serial
     * exactly. The result is a fresh list.
     */
    public static List<String> formWeaponKeysWithPrefix(String prefix) {
        List<String> out = new ArrayList<>();
        if (prefix == null || prefix.isEmpty()) return out;
        for (String k : formWeaponB64.keySet()) {
            if (k.startsWith(prefix)) out.add(k);
        }
        return out;
    }

    public static void setFormWeaponB64(String key, String b64) {
        // No key validation happens on this path. The save is always scheduled, even when the same
        // value is stored again.
        formWeaponB64.put(key, b64);
        saveFormWeapons();
    }

    public static void removeFormWeaponB64(String key) {
        // A save is scheduled only when a value was actually removed.
        if (formWeaponB64.remove(key) != null) saveFormWeapons();
    }

    // ---- per-player kick mode (uuid -> true/false, default true) ----
    private static final Map<UUID, Boolean> kickMode = new ConcurrentHashMap<>();

    public static boolean kickMode(UUID uuid) {
        return kickMode.getOrDefault(uuid, true);
    }

    public static void setKickMode(UUID uuid, boolean on) {
        kickMode.put(uuid, on);
    }

    // ---- per-"uuid|serial" last-held form ----
    // 每个世界独立；换世界不继承上一档的"上次变身形态"。
    private static final Map<String, String> lastForm = new ConcurrentHashMap<>();
    private static String lastFormKey(UUID uuid, String serial) { return uuid + "|" + serial; }
    public static String lastForm(UUID uuid, String serial) {
        return lastForm.get(lastFormKey(uuid, serial));
    }
    /** 共享的最后形态键 */
    private static final String SHARED_KEY = "__hyper_shared__";
    /**
     * This is the same entry setLastForm writes when serial equals "__hyper_shared__".
     */
    public static String lastFormShared(UUID uuid) { return lastForm.get(uuid + "|" + SHARED_KEY); }

    public static void setLastForm(UUID uuid, String serial, String form) {
        String key = lastFormKey(uuid, serial);
        String old = lastForm.get(key);
        lastForm.put(key, form);
        // A save is scheduled only when the stored form actually changes, so setting the same form
        // again does not restart the countdown.
        if (old == null ? form != null : !old.equals(form)) saveLastForm();
    }

    /** 清掉该玩家的踢击模式与最后形态缓存 */
    public static void clearPlayer(UUID uuid) {
        kickMode.remove(uuid);
        String prefix = uuid + "|";
        // Removes every lastForm key that starts with "<uuid>|", including the shared entry. No
        // save is scheduled here: the removed entries stay in last_form.json until a later
        // lastForm change triggers a write, which then leaves them out.
        lastForm.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * 清本档某腰带槽（serial）的相关状态：该玩家的单武器存档、该 serial 的破损记录、该玩家的最后形态。
     * serial 为 null 直接 noop。
     */
    public static synchronized void purgeBelt(UUID uuid, String serial, String logTag) {
        // Every broken-weapon key for the serial is purged, whatever the player. Weapon data and
        // the last form are only purged when uuid is non-null. Each file gets a save scheduled
        // only if this purge removed something from it.
        if (serial == null) return;
        // String.valueOf gives the same text as the uuid's toString, which the stored keys were
        // built from.
        String uuidStr = uuid == null ? null : String.valueOf(uuid);
        int weapons = 0, brokens = 0;
        // Iterating over a copy of the key set lets entries be removed during the loop. The
        // trailing '|' keeps "<uuid>|s" from matching keys of serial "s2".
        for (String k : new ArrayList<>(formWeaponB64.keySet())) {
            if (uuidStr != null && k.startsWith(uuidStr + "|" + serial + "|")) {
                formWeaponB64.remove(k); weapons++;
            }
        }
        if (weapons > 0) saveFormWeapons();
        for (String k : new ArrayList<>(brokenWeapons.keySet())) {
            // Example: serial "s" removes "s", "s|r1" and "s|r2", but not "s2|r".
            if (k.equals(serial) || k.startsWith(serial + "|")) {
                brokenWeapons.remove(k); brokens++;
            }
        }
        if (brokens > 0) saveBrokenWeapons();
        if (uuidStr != null && lastForm.remove(uuidStr + "|" + serial) != null) saveLastForm();
        GenericHenshinMod.LOGGER.info("[GH-WPN] belt broken -> purge serial={} rider={} weapons={} brokenKeys={}",
                serial, logTag, weapons, brokens);
    }

    public static synchronized void loadLastForm() {
        // The map is cleared first, so a missing file leaves this world with no last forms.
        lastForm.clear();
        Path file = worldDataDir().resolve("last_form.json");
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Map<String, String> loaded = GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            // Entries with a null key or value are skipped on load.
            if (loaded != null) loaded.forEach((k, v) -> { if (k != null && v != null) lastForm.put(k, v); });
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to load last_form.json: {}", e.toString());
        }
    }

    public static synchronized void saveLastForm() {
        lastFormDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Like the other world files, this resolves the folder at write time.
     */
    private static synchronized void writeLastForm() {
        try {
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("last_form.json"), GSON.toJson(lastForm), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save last_form.json: {}", e.toString());
        }
    }

    public static int getMobSkillKickRange() { return mobSkillKickRange; }
    public static int getMobSkillWindupTicks() { return mobSkillWindupTicks; }
    public static int getMobSkillPunchWindupTicks() { return mobSkillPunchWindupTicks; }
    public static double getMobSkillKickJumpOverride() { return mobSkillKickJumpOverride; }
    /**
     * Filled from the replaceFlyWithGlide key of settings.json and written back by saveSettings.
     */
    public static boolean isReplaceFlyWithGlideEnabled() { return replaceFlyWithGlide; }

    // ---- 格斗基础伤害 / 倍率（范围）----
    public static int getMightyCombatBaseDamageMin() { return mightyCombatBaseDamageMin; }
    public static int getMightyCombatBaseDamageMax() { return mightyCombatBaseDamageMax; }
    public static double getMightyCombatAirMultMin() { return mightyCombatAirMultMin; }
    public static double getMightyCombatAirMultMax() { return mightyCombatAirMultMax; }
    public static double getMightyCombatHeavyMultMin() { return mightyCombatHeavyMultMin; }
    public static double getMightyCombatHeavyMultMax() { return mightyCombatHeavyMultMax; }

    // ---- 甲斗子弹时间入口 ----
    public static boolean isKabutoBulletEnabled() { return kabutoBulletEnabled; }
    /**
     * Returned unclamped, exactly as loaded.
     */
    public static int getKabutoBulletDurationTicks() { return kabutoBulletDurationTicks; }

    // ---- 555 骑士踢 / 55 斩击刺击入口 ----
    public static int getFaizSymbolDurationTicks() { return faizSymbolDurationTicks; }
    public static int getFaizSymbolParticleCount() { return faizSymbolParticleCount; }
    public static double getFaizSymbolParticleSize() { return faizSymbolParticleSize; }
    public static double getFaizSymbolRadius() { return faizSymbolRadius; }
    public static int getFaizSymbolColorRed() { return faizSymbolColorRed; }
    public static int getFaizSymbolColorGreen() { return faizSymbolColorGreen; }
    public static int getFaizSymbolColorBlue() { return faizSymbolColorBlue; }
    public static int getFaizCombatEnergyCost() { return faizCombatEnergyCost; }
    public static int getFaizCombatCooldownTicks() { return faizCombatCooldownTicks; }
    public static int getFaizSlashMagicDamage() { return faizSlashMagicDamage; }
    public static int getFaizSlashMaxDamage() { return faizSlashMaxDamage; }
    public static int getFaizStabMagicDamage() { return faizStabMagicDamage; }
    public static int getFaizSlashReachBlocks() { return faizSlashReachBlocks; }
    /**
     * Loaded with intValue, so a fractional explosion power from the file is truncated.
     */
    public static int getFaizExplosionPower() { return faizExplosionPower; }
    public static int getFaizExplodeDelayTicks() { return faizExplodeDelayTicks; }
}
