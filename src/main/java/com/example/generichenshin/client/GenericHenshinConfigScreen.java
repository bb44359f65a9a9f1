/*
 * Shows an in-game, paged settings editor that flattens three JSON config files into one ordered
 * list of rows, lets the player change them and writes them back. loadValues fills values and keys
 * from settings.json, the riders section of generic_henshin.json and the item-wheel file, turning
 * nested entries into dotted keys such as krcsmRiders.<rider> and riders.<id>.<field>. init builds
 * widgets for the current page only, and text typed into boxes stays in the widgets until
 * commitEditors copies it into values, so each rebuild, page change and save calls it first.
 * saveValues splits the dotted keys back into the three files and then reloads the config classes
 * so the changes apply at once.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.addon.ItemWheelConfig;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 通用变身 · 游戏内配置界面（带中文说明，悬停查看，保存后立即生效）。<br>
 * 读写 config/generic_henshin/{settings.json, generic_henshin.json} 与 config/generic_henshin_item_wheel.json，
 * 保存后重新加载配置，让静态字段/模组列表立刻更新（无需重启）。<br>
 * 布尔(on/off)、字符串、数值均可在此修改；数值支持 +/- 微调或直接打字输入。
 */
public final class GenericHenshinConfigScreen extends Screen {

    /**
     * Pretty printing keeps the written files readable, and disableHtmlEscaping writes characters
     * such as < and = as they are instead of as unicode escapes; LONG_OR_DOUBLE decides whether a
     * value is stepped by 1 or by ten percent.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /**
     * Rows per page; pageCount and the row slice in both init and render depend on it.
     */
    private static final int PER_PAGE = 10;
    /**
     * Vertical spacing between rows; the first row sits at y 46, so the tenth row of a page is at
     * 46 + 9 * 24 = 262.
     */
    private static final int ROW_HEIGHT = 24;

    /**
     * Row title per key; render falls back to the raw key when none is registered.
     */
    private static final Map<String, String> LABELS = new HashMap<>();
    /**
     * Tooltip text per key; init falls back to a generic sentence when none is registered.
     */
    private static final Map<String, String> DESCS = new HashMap<>();

    /**
     * Registers both texts for one key; calling it again for the same key replaces the earlier
     * pair.
     */
    private static void put(String key, String label, String desc) {
        LABELS.put(key, label);
        DESCS.put(key, desc);
    }

    // 骑士顺序
    private static final String[] RIDER_ORDER = {
            "kuuga", "agito", "decade", "blade", "faiz", "kaixa", "kabuto", "ryuki",
            "amazon_alpha", "ichigo", "zi_o", "black_sun"
    };
    /**
     * Display names used to build the riders.<id>.* labels; an id missing here shows as the id
     * itself.
     */
    private static final Map<String, String> RIDER_NAMES = new HashMap<>();

    // krcsm 骑士的中文名
    private static final Map<String, String> KRC_SM_NAMES = new HashMap<>();

    static {
        // These entries must exist before the later static block that builds the rider labels, and
        // Java runs static blocks in textual order, which is why this block comes first.
        RIDER_NAMES.put("kuuga", "空我");
        RIDER_NAMES.put("agito", "亚极陀");
        RIDER_NAMES.put("decade", "Decade");
        RIDER_NAMES.put("blade", "剑");
        RIDER_NAMES.put("faiz", "555");
        RIDER_NAMES.put("kaixa", "凯撒");
        RIDER_NAMES.put("kabuto", "甲斗");
        RIDER_NAMES.put("ryuki", "龙骑");
        RIDER_NAMES.put("amazon_alpha", "亚马逊Alpha");
        RIDER_NAMES.put("ichigo", "1号");
        RIDER_NAMES.put("zi_o", "时王");
        RIDER_NAMES.put("black_sun", "黑日/影月");
    }

    static {
        // Read by the last static block when it builds the krcsmRiders.<rider> labels; a rider key
        // not listed here is labelled with the key itself.
        KRC_SM_NAMES.put("hibiki", "响鬼");
        KRC_SM_NAMES.put("den_o", "电王");
        KRC_SM_NAMES.put("kiva", "月骑（Kiva）");
        KRC_SM_NAMES.put("fourze", "卌骑（Fourze）");
        KRC_SM_NAMES.put("gaim", "铠武");
        KRC_SM_NAMES.put("ghost", "灵骑（Ghost）");
        KRC_SM_NAMES.put("ex_aid", "艾克赛德（Ex-Aid）");
        KRC_SM_NAMES.put("zero_one", "零一");
        KRC_SM_NAMES.put("saber", "圣刃");
        KRC_SM_NAMES.put("revi", "利维斯");
        KRC_SM_NAMES.put("gotchard", "歌查德");
        KRC_SM_NAMES.put("gavv", "加布");
        KRC_SM_NAMES.put("my_th", "MyTh");
    }

    static {
        // HUD/形态显示
        put("hudEnabled", "显示 HUD", "是否显示本模组的技能/形态 HUD。");
        // Tick-based settings are plain numbers in settings.json, so they show as a text box with
        // +/- buttons.
        put("hudTransformCheckInterval", "HUD 检查间隔", "HUD 刷新间隔（tick）。");
        // 形态切换
        put("mouseWheelSwitchRequiresHold", "滚轮切换需按住键", "是否必须按住切换键才能用滚轮选形态。");
        put("switchPreviewHud", "形态切换预览", "按住切换键时显示形态轮盘预览。");
        put("switchOnKeyRelease", "松开切换键才生效", "松开按键时才真正切换形态。");
        put("switchCooldownTicks", "形态切换冷却", "连续切换形态的连按保护（tick）。");
        // 玩法兼容
        put("replaceFlyWithGlide", "飞行替换为滑翔", "是否用滑翔替换部分飞行效果。");
        put("removeFormLock", "清除形态锁定", "是否清除 KRC 形态禁止/超时效果。");
        put("removeFormLockClearIntervalTicks", "形态锁定清理间隔", "清理形态锁定的周期（tick）。");
        // 吃瘪系统
        put("penaltyEnabled", "吃瘪系统总开关", "开启/关闭整个吃瘪（惩罚）系统。");
        put("maskPenaltyEnabled", "面具吃瘪开关", "面具形态被致命伤时自动摘面具并锁装备。");
        // Kept in the tables, but loadValues skips this key, so it never appears as a row.
        put("penaltyThreshold", "吃瘪血量阈值", "旧版阈值设定（当前致命伤触发）。");
        put("penaltyResetHealth", "吃瘪后血量", "吃瘪触发后恢复到多少血量。");
        put("penaltyCooldownSeconds", "吃瘪冷却（秒）", "吃瘪后的冷却时间。");
        put("penaltyEquipLockSeconds", "装备锁定（秒）", "吃瘪后装备/面具锁定时间。");
        put("explosionPower", "吃瘪爆炸强度", "吃瘪时爆炸强度，0=关闭。");
        put("knockbackStrength", "吃瘪击退强度", "吃瘪时击退强度，0=关闭。");
        put("creativeImmune", "创造模式免疫吃瘪", "创造模式是否免疫吃瘪。");
        put("penaltyLinesEnabled", "吃瘪台词", "是否显示吃瘪台词。");
        put("penaltyLineChance", "吃瘪台词概率", "显示吃瘪台词的概率（0-100）。");
        put("transformLinesEnabled", "变身台词", "是否显示变身台词。");
        put("transformLineChance", "变身台词概率", "显示变身台词的概率（0-100）。");
        put("lineDisplayRedelayTicks", "台词重显延迟", "台词的重新显示间隔（tick）。");
        // 特效与Mob技能
        put("timeStopSoundEnabled", "时停音效", "时之钟联动时停技能音效开关。");
        put("mobSkillsEnabled", "怪物骑士技能", "怪物/冠军骑士自动放拳/踢总开关。");
        put("mobChampionArmorProtectEnabled", "冠军盔甲保护", "Mob Champions 不覆盖 KRC 骑士/盔甲。");
        put("mobSkillCooldownTicks", "怪物技能冷却", "怪物骑士技能冷却（tick）。");
        put("mobSkillInternalCooldownTicks", "怪物技能内部冷却", "怪物技能内部冷却（tick）。");
        put("mobSkillCheckInterval", "怪物技能检查间隔", "怪物技能检查间隔（tick）。");
        put("mobSkillPunchRange", "怪物拳范围", "怪物骑士拳的攻击范围。");
        put("mobSkillKickRange", "怪物踢范围", "怪物骑士踢的攻击范围。");
        put("mobSkillKickThreshold", "怪物踢血量阈值", "怪物踢触发的目标血量比例。");
        put("mobSkillFallProtectionTicks", "怪物防摔保护", "怪物技能防摔落的 tick 数。");
        put("mobSkillKickJumpHeight", "怪物踢跳跃高度", "怪物骑士踢的跳跃高度。");
        put("mobSkillKickForward", "怪物踢前冲", "怪物骑士踢的前冲力度。");
        put("mobSkillPunchJumpHeight", "怪物拳跳跃高度", "怪物骑士拳的跳跃高度。");
        put("mobSkillPunchForward", "怪物拳前冲", "怪物骑士拳的前冲力度。");
        put("mobSkillWindupTicks", "怪物踢前摇", "怪物骑士踢前摇 tick。");
        put("mobSkillPunchWindupTicks", "怪物拳前摇", "怪物骑士拳前摇 tick。");
        put("mobSkillKickJumpOverride", "怪物踢跳跃覆盖", "怪物踢跳跃高度覆盖值。");
        // 格斗系统
        put("mightyCombatEnabled", "格斗系统开关", "穿整套 KRC 盔甲空手时播放格斗动画。");
        put("mightyCombatBaseDamageMin", "格斗基础伤害（最小）", "格斗基础伤害最小值。");
        put("mightyCombatBaseDamageMax", "格斗基础伤害（最大）", "格斗基础伤害最大值。");
        put("mightyCombatAirMultMin", "空中倍率（最小）", "空中格斗伤害倍率最小值。");
        put("mightyCombatAirMultMax", "空中倍率（最大）", "空中格斗伤害倍率最大值。");
        put("mightyCombatHeavyMultMin", "重击倍率（最小）", "重击伤害倍率最小值。");
        put("mightyCombatHeavyMultMax", "重击倍率（最大）", "重击伤害倍率最大值。");
        put("mightyCombatSpeedEnabled", "格斗加速", "命中后是否获得速度效果。");
        put("mightyCombatSpeedStartHit", "加速起始连击", "第几次命中开始加速。");
        put("mightyCombatSpeedDurationTicks", "加速持续时间", "加速效果持续时间（tick）。");
        put("mightyCombatSpeedActiveTicks", "加速判定时长", "加速判定窗口（tick）。");
        put("mightyCombatPunchSaturationCost", "拳饱食度消耗", "普通拳消耗的饱食度。");
        put("mightyCombatHeavySaturationCost", "重击饱食度消耗", "重击消耗的饱食度。");
        put("mightyCombatPunchHungerCost", "拳饥饿消耗", "普通拳消耗的饥饿值。");
        put("mightyCombatHeavyHungerCost", "重击饥饿消耗", "重击消耗的饥饿值。");
        put("mightyCombatHeavyMagicChance", "重击魔法概率", "重击触发魔法伤害的概率（0-100）。");
        put("mightyCombatHeavySlowTicks", "重击减速时长", "重击减速持续 tick。");
        put("mightyCombatHeavySlowChance", "重击减速概率", "重击触发减速的概率（0-100）。");
        put("mightyCombatWeaknessTicks", "虚弱持续时长", "虚弱效果持续 tick。");
        put("mightyCombatWeaknessChance", "虚弱概率", "触发虚弱的概率（0-100）。");
        // 甲斗
        put("kabutoBulletEnabled", "甲斗子弹", "甲斗子弹功能开关。");
        put("kabutoBulletDurationTicks", "甲斗子弹时长", "甲斗子弹持续 tick。");
        // 555 Faiz
        put("faizSymbolDurationTicks", "555 符号时长", "Faiz 符号效果持续 tick。");
        put("faizSymbolParticleCount", "555 符号粒子数", "Faiz 符号粒子数量。");
        put("faizSymbolParticleSize", "555 符号粒子大小", "Faiz 符号粒子大小。");
        put("faizSymbolRadius", "555 符号半径", "Faiz 符号半径。");
        put("faizSymbolColorRed", "555 符号红色", "Faiz 符号红色分量。");
        put("faizSymbolColorGreen", "555 符号绿色", "Faiz 符号绿色分量。");
        put("faizSymbolColorBlue", "555 符号蓝色", "Faiz 符号蓝色分量。");
        put("faizCombatEnergyCost", "555 战斗能量消耗", "Faiz 战斗技能能量消耗。");
        put("faizCombatCooldownTicks", "555 战斗冷却", "Faiz 战斗技能冷却 tick。");
        put("faizSlashMagicDamage", "555 斩击魔法伤害", "Faiz 斩击魔法伤害。");
        put("faizSlashMaxDamage", "555 斩击最大伤害", "Faiz 斩击最大伤害。");
        put("faizStabMagicDamage", "555 刺击魔法伤害", "Faiz 刺击魔法伤害。");
        put("faizSlashReachBlocks", "555 斩击距离", "Faiz 斩击攻击距离（格）。");
        put("faizExplosionPower", "555 爆炸强度", "Faiz 延迟爆炸强度。");
        put("faizExplodeDelayTicks", "555 爆炸延迟", "Faiz 延迟爆炸 tick。");
        // 剑 Blade
        put("bladeCardEffectEnabled", "剑 卡片效果", "Blade 卡片效果开关。");
        // krcsm 兼容
        put("krcsmCompatEnabled", "krcsm 兼容总开关", "关闭后不接管 krcsm 骑士变身动画，直接给盔甲。");
        put("ryukiSeriesAnimationEnabled", "龙骑系列：播放变身动画（总开关）",
                "关闭后整个龙骑系列（含镜世界剑）变身都不播动画，直接给盔甲；龙骑自己的开关仍可单独关。");
        // loadValues turns a krcsmRiders map into one row per rider, so this label is only used
        // when the stored value is not a map.
        put("krcsmRiders", "krcsm 单骑士开关", "按骑士单独开关 krcsm 变身动画接管。");
        // 物品轮盘
        put("itemWheel.enabled", "物品轮盘开关", "是否启用右键物品轮盘。");
        put("itemWheel.cooldownTicks", "物品轮盘冷却", "物品轮盘每个道具的冷却（tick）。");
        put("itemWheel.maxSavedPerForm", "每形态保存上限", "每个形态最多保存的道具数。");
    }

    static {
        // Builds one label per rider listed in HenshinConfig.KRC_SM_RIDERS; rows appear only for
        // riders that settings.json itself contains.
        for (String key : HenshinConfig.KRC_SM_RIDERS) {
            LABELS.put("krcsmRiders." + key, "krcsm：" + KRC_SM_NAMES.getOrDefault(key, key));
            DESCS.put("krcsmRiders." + key, "关闭后该骑士不再接管 krcsm 变身动画（按原逻辑直接给盔甲）。");
        }
        // Runs after the earlier block, so this pair replaces the one registered there for the
        // same key.
        put("maskPenaltyEnabled", "面具吃瘪", "面具形态 0 血触发保命+摘面具+四槽锁。");
        put("maskIchigoAnimationEnabled", "1号面具：播放变身动画", "关闭后不播动画，直接戴面具。");
        put("maskV3AnimationEnabled", "V3面具：播放变身动画", "关闭后不播动画，直接戴面具。");
        // For each id, four rows are labelled to match the four keys loadValues creates per rider.
        for (String key : RIDER_ORDER) {
            String name = RIDER_NAMES.getOrDefault(key, key);
            put("riders." + key + ".enabled", name + "：播放变身动画", "关闭后该骑士不播变身动画，按“直接给盔甲”走。");
            put("riders." + key + ".animation", name + "：变身动画 ID", "该骑士变身播放的动画名（assets/generic_henshin/player_animations 下的文件名）");
            put("riders." + key + ".armor", name + "：穿甲时机（秒）", "动画时间轴上第几秒穿盔甲；0 = 不按该配置");
            put("riders." + key + ".lock", name + "：定身时长（秒）", "变身锁定/动作总时长（秒）");
        }
    }

    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    /**
     * Current value per dotted key; its insertion order is also the order in which saveValues
     * writes settings.json.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /**
     * Row order used for paging; it lists the same keys as values, in load order.
     */
    private final List<String> keys = new ArrayList<>();
    /**
     * Text fields for String values. Their text is read back into values by commitEditors before
     * a page change, toggle or +/- rebuilds them, and in saveValues.
     */
    private final Map<String, EditBox> editors = new HashMap<>();
    /**
     * Text boxes for numeric rows on the current page; commitEditors parses their text and keeps
     * the value's existing number type.
     */
    private final Map<String, EditBox> numberEditors = new HashMap<>();
    /**
     * Zero-based page index, clamped into range by init.
     */
    private int page;
    /**
     * Set after the first load, even a failed one; the reload button clears it so the next init
     * re-reads the files.
     */
    private boolean loaded;
    /** 有文件读失败：此时只有部分项，保存会用它们覆盖该文件，所以不保存。 */
    private boolean loadFailed;

    /**
     * Private; the screen is built through create.
     */
    private GenericHenshinConfigScreen(Screen parent) {
        super(Component.literal("通用变身 配置"));
        this.parent = parent;
    }

    /**
     * Factory used to open the screen on top of the given one.
     */
    public static Screen create(Screen parent) {
        return new GenericHenshinConfigScreen(parent);
    }

    /**
     * All three paths are resolved under the game's config directory each time they are called.
     */
    private static Path settingsPath() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("settings.json");
    }

    private static Path itemWheelPath() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json");
    }

    private static Path ridersPath() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("generic_henshin.json");
    }

    /**
     * Casting a nested JSON object to Map<String, Object> is unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private void loadValues() {
        // Starting from empty means a reload replaces every row, including values changed on
        // screen but never saved.
        values.clear();
        keys.clear();
        loadFailed = false;
        try {
            // 先读入当前设置（文件缺失时写出），确保文件存在
            HenshinConfig.loadSettings();
            // Whole JSON numbers are read as Long and step by 1; the others as Double.
            Map<String, Object> settings = GSON.fromJson(Files.readString(settingsPath(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
            // Gson returns null for an empty file, which leaves settings contributing no rows.
            if (settings != null) {
                for (Map.Entry<String, Object> e : settings.entrySet()) {
                    String k = e.getKey();
                    // Comment entries and penaltyThreshold are never put into values. Saving
                    // writes settings.json without them; the HenshinConfig.loadSettings() after it
                    // writes them back from memory.
                    if (k == null || k.startsWith("_comment")) continue;
                    if ("penaltyThreshold".equals(k)) continue; // 旧版阈值设定，不在界面显示
                    // krcsmRiders.<rider>：每个骑士一个开关
                    if ("krcsmRiders".equals(k) && e.getValue() instanceof Map<?, ?> rm) {
                        for (Map.Entry<?, ?> rr : rm.entrySet()) {
                            String rk = "krcsmRiders." + rr.getKey();
                            values.put(rk, rr.getValue() instanceof Boolean ? rr.getValue() : Boolean.TRUE);
                            keys.add(rk);
                        }
                        continue;
                    }
                    // Any other value is kept as parsed: Boolean, String, Long, Double, or a list
                    // or map that gets a label but no widget.
                    values.put(k, e.getValue());
                    keys.add(k);
                }
            }
            // 加载骑士动画开关/动画名/时间轴（分别键 riders.<id>.enabled/.animation/.armor/.lock）
            HenshinTimingConfig.all(); // 先让 riders 段写入 generic_henshin.json
            // Rider rows are added only when this file exists and has a riders object; otherwise
            // no riders.* rows appear at all.
            if (Files.exists(ridersPath())) {
                Map<String, Object> rf = GSON.fromJson(Files.readString(ridersPath(), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
                if (rf != null && rf.get("riders") instanceof Map<?, ?> rt) {
                    // Rows follow RIDER_ORDER rather than file order, and every listed id gets
                    // four rows even when the file has no entry for it.
                    for (String id : RIDER_ORDER) {
                        // Supplies the values in effect for this rider, used when a field is
                        // missing from the file.
                        HenshinTimingConfig.RiderTiming t = HenshinTimingConfig.rider(id);
                        Map<String, Object> m = rt.get(id) instanceof Map<?, ?> mm
                                ? (Map<String, Object>) mm : Map.of();
                        Object animId = m.get("animation_id");
                        values.put("riders." + id + ".enabled",
                                m.get("animation_enabled") instanceof Boolean b ? b : Boolean.TRUE);
                        values.put("riders." + id + ".animation",
                                (animId instanceof String s && !s.isBlank()) ? s : t.animationId());
                        Object armor = m.get("armor_appear_seconds");
                        values.put("riders." + id + ".armor",
                                armor instanceof Number n ? Double.valueOf(n.doubleValue())
                                        : Double.valueOf(t.armorAppearSeconds()));
                        Object lock = m.get("lock_seconds");
                        values.put("riders." + id + ".lock",
                                lock instanceof Number n ? Double.valueOf(n.doubleValue())
                                        : Double.valueOf(t.lockSeconds()));
                        // Keys are added in the same order for each rider, so each rider's four
                        // rows stay together on screen.
                        keys.add("riders." + id + ".enabled");
                        keys.add("riders." + id + ".animation");
                        keys.add("riders." + id + ".armor");
                        keys.add("riders." + id + ".lock");
                    }
                }
            }
            // 物品轮盘配置（可在界面改）
            if (Files.exists(itemWheelPath())) {
                Map<String, Object> iw = GSON.fromJson(Files.readString(itemWheelPath(), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
                // Only boolean and numeric entries become rows. Saving rewrites the file from
                // these rows, so any other entries are not kept. ItemWheelConfig reads every
                // number as an int, so a number (even one written as 100.0) is kept as a Long and
                // steps by 1.
                if (iw != null) {
                    for (Map.Entry<String, Object> e : iw.entrySet()) {
                        if (e.getKey() == null || e.getKey().startsWith("_comment")) continue;
                        // A number such as 100.0 is stored as the Long 100.
                        if (e.getValue() instanceof Boolean || e.getValue() instanceof Number) {
                            values.put("itemWheel." + e.getKey(),
                                    e.getValue() instanceof Number n ? (Object) n.longValue() : e.getValue());
                            keys.add("itemWheel." + e.getKey());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Rows read before the failure stay visible; loadFailed makes saveValues refuse to
            // write.
            GenericHenshinMod.LOGGER.warn("Config screen: cannot load the config files: {}", t.toString());
            loadFailed = true;
        }
        // Set even after a failure, so init does not retry the read until the reload button clears
        // it.
        loaded = true;
    }

    /** Returns whether the files were written; false when loading failed or a write failed. */
    private boolean saveValues() {
        // Page changes, toggles and +/- commit the boxes' text first (commitEditors); a reload
        // re-reads the files and drops it.
        if (loadFailed) return false;
        try {
            // Box text on the current page is copied into values here before it is split up.
            commitEditors();
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            LinkedHashMap<String, Object> krcsm = new LinkedHashMap<>();
            LinkedHashMap<String, Object> iw = new LinkedHashMap<>();
            LinkedHashMap<String, Object> riderAnim = new LinkedHashMap<>();
            LinkedHashMap<String, Object> riderArmor = new LinkedHashMap<>();
            LinkedHashMap<String, Object> riderLock = new LinkedHashMap<>();
            LinkedHashMap<String, Object> riderEnabled = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String k = e.getKey();
                // Each dotted prefix is removed again so the nested maps get their original keys,
                // e.g. krcsmRiders.kiva is written as kiva inside krcsmRiders.
                if (k.startsWith("krcsmRiders.")) {
                    krcsm.put(k.substring("krcsmRiders.".length()), e.getValue());
                } else if (k.startsWith("itemWheel.")) {
                    iw.put(k.substring("itemWheel.".length()), e.getValue());
                } else if (k.startsWith("riders.")) {
                    // The limit of 3 keeps any further dots in the field part, e.g.
                    // riders.zi_o.lock splits into riders, zi_o and lock.
                    String[] parts = k.split("\\.", 3); // riders . <id> . <field>
                    if (parts.length != 3) continue;
                    // A field name not among the four cases falls through with no branch taken and
                    // is not written.
                    switch (parts[2]) {
                        case "enabled" -> riderEnabled.put(parts[1], e.getValue());
                        case "animation" -> riderAnim.put(parts[1], e.getValue());
                        case "armor" -> riderArmor.put(parts[1], e.getValue());
                        case "lock" -> riderLock.put(parts[1], e.getValue());
                    }
                } else {
                    out.put(k, e.getValue());
                }
            }
            // 写回骑士动画配置（generic_henshin.json 的 riders）
            LinkedHashMap<String, Object> ridersOut = new LinkedHashMap<>();
            // Every id in RIDER_ORDER is always written. An id with no rows gets animation_enabled
            // true, an empty animation_id and 0.0 for both times.
            for (String id : RIDER_ORDER) {
                LinkedHashMap<String, Object> e = new LinkedHashMap<>();
                e.put("animation_enabled", riderEnabled.getOrDefault(id, Boolean.TRUE));
                e.put("animation_id", riderAnim.getOrDefault(id, ""));
                e.put("armor_appear_seconds", riderArmor.getOrDefault(id, 0.0));
                e.put("lock_seconds", riderLock.getOrDefault(id, 0.0));
                ridersOut.put(id, e);
            }
            // Added after all other keys, so the rider map is written at the end of settings.json.
            if (!krcsm.isEmpty()) out.put("krcsmRiders", krcsm);
            Files.createDirectories(settingsPath().getParent());
            // Files are written in this order: settings, riders, item wheel; if a write throws,
            // files already written stay written, the reloads below are skipped and false is
            // returned.
            Files.writeString(settingsPath(), GSON.toJson(out), StandardCharsets.UTF_8);
            LinkedHashMap<String, Object> ridersFile = new LinkedHashMap<>();
            ridersFile.put("riders", ridersOut);
            Files.createDirectories(ridersPath().getParent());
            // The file is rewritten with only the riders section.
            Files.writeString(ridersPath(), GSON.toJson(ridersFile), StandardCharsets.UTF_8);
            // With no item-wheel rows, the existing item-wheel file is left untouched.
            if (!iw.isEmpty()) {
                LinkedHashMap<String, Object> iwOut = new LinkedHashMap<>();
                // Put first so the comment line stays at the top of the written file; loadValues
                // skips it when reading.
                iwOut.put("_comment", "物品轮盘配置（界面可改）");
                iwOut.putAll(iw);
                Files.createDirectories(itemWheelPath().getParent());
                Files.writeString(itemWheelPath(), GSON.toJson(iwOut), StandardCharsets.UTF_8);
            }
            // 立刻重载，让静态字段/模组列表生效
            HenshinConfig.loadSettings();
            HenshinTimingConfig.reload();
            ItemWheelConfig.reload();
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Config screen: cannot save the config files: {}", t.toString());
            return false;
        }
    }

    /** Stores the boxes' text in values, before a rebuild and when saving. */
    private void commitEditors() {
        // String boxes are copied as typed, with no trimming.
        for (Map.Entry<String, EditBox> e : editors.entrySet()) {
            values.put(e.getKey(), e.getValue().getValue());
        }
        for (Map.Entry<String, EditBox> e : numberEditors.entrySet()) {
            String k = e.getKey();
            Object cur = values.get(k);
            // Trimmed first, so " 12 " parses as 12.
            String raw = e.getValue().getValue().trim();
            try {
                // The stored type decides the parser: with a Long 10, typing 12 stores 12L, while
                // typing 1.5 throws and leaves 10 in place.
                if (cur instanceof Integer || cur instanceof Long) {
                    values.put(k, cur instanceof Integer ? (Object) Integer.valueOf(Integer.parseInt(raw))
                            : Long.valueOf(Long.parseLong(raw)));
                } else if (cur instanceof Number) {
                    // Any other number is reparsed as a Double, so typing 3 into a Double row
                    // stores 3.0.
                    values.put(k, Double.parseDouble(raw));
                }
            } catch (NumberFormatException ignored) {
                // 无法解析：保留原值，避免误写
            }
        }
    }

    private int pageCount() {
        // Ceiling division: 23 rows give (23 + 9) / 10 = 3 pages, and no rows still give one page.
        return Math.max(1, (keys.size() + PER_PAGE - 1) / PER_PAGE);
    }

    @Override
    protected void init() {
        // The files are read only on the first init or after reload, not on every rebuild or
        // window resize.
        if (!loaded) loadValues();
        // Both editor maps are cleared along with the widgets so commitEditors never reads boxes
        // from a page no longer shown.
        clearWidgets();
        editors.clear();
        numberEditors.clear();
        int maxPage = pageCount() - 1;
        // Clamping covers a reload that leaves fewer rows than before, e.g. staying on page 5 when
        // only 3 pages remain.
        if (page > maxPage) page = maxPage;
        if (page < 0) page = 0;
        int from = page * PER_PAGE;
        int to = Math.min(keys.size(), from + PER_PAGE);
        for (int i = from; i < to; i++) {
            String key = keys.get(i);
            Object cur = values.get(key);
            // Same row position formula as render, so labels line up with their widgets.
            int y = 46 + (i - from) * ROW_HEIGHT;
            String desc = DESCS.getOrDefault(key, "该项由模组配置控制。");
            // Booleans get an on/off button that flips the value and rebuilds the page.
            if (cur instanceof Boolean) {
                Button b = Button.builder(
                        Component.literal(Boolean.TRUE.equals(cur) ? "开" : "关"),
                        bb -> toggle(key)).bounds(width - 96, y, 72, 20).build();
                b.setTooltip(Tooltip.create(Component.literal(desc)));
                addRenderableWidget(b);
            } else if (cur instanceof String) {
                // Strings get a free text box limited to 80 characters; its text reaches values
                // only through commitEditors.
                EditBox e = new EditBox(font, width - 260, y, 200, 20, Component.literal(""));
                e.setMaxLength(80);
                e.setValue(String.valueOf(cur));
                e.setTooltip(Tooltip.create(Component.literal(desc)));
                editors.put(key, e);
                addRenderableWidget(e);
            } else if (cur instanceof Number) {
                // 纯数值：文本框可直接输入，也可用 +/- 微调
                EditBox n = new EditBox(font, width - 272, y, 76, 20, Component.literal(""));
                n.setMaxLength(24);
                n.setValue(String.valueOf(cur));
                n.setTooltip(Tooltip.create(Component.literal(desc + "（可直接输入数字）")));
                numberEditors.put(key, n);
                addRenderableWidget(n);
                // The buttons step by one unit for whole numbers and by ten percent, at least 0.1,
                // for decimals; see adjust.
                Button minus = Button.builder(Component.literal("-"), bb -> adjust(key, -1))
                        .bounds(width - 188, y, 24, 20).build();
                minus.setTooltip(Tooltip.create(Component.literal("减少该数值")));
                Button plus = Button.builder(Component.literal("+"), bb -> adjust(key, 1))
                        .bounds(width - 132, y, 24, 20).build();
                plus.setTooltip(Tooltip.create(Component.literal("增加该数值")));
                addRenderableWidget(minus);
                addRenderableWidget(plus);
            }
        }
        int navY = height - 30;
        Button prev = Button.builder(Component.literal("上一页"), b -> {
            // Commits first because init clears the boxes and their typed text would otherwise be
            // lost.
            if (page > 0) { commitEditors(); page--; init(); }
        }).bounds(width / 2 - 210, navY, 70, 20).build();
        Button next = Button.builder(Component.literal("下一页"), b -> {
            if (page + 1 < pageCount()) { commitEditors(); page++; init(); }
        }).bounds(width / 2 - 130, navY, 70, 20).build();
        Button save = Button.builder(Component.literal("保存并关闭"), b -> {
            // Saving must come before onClose, because onClose switches to the parent screen. A
            // failed save keeps the screen open.
            if (saveValues()) onClose();
        }).bounds(width / 2 + 10, navY, 110, 20).build();
        Button reload = Button.builder(Component.literal("重新加载"), b -> {
            // Unsaved changes, including toggles and +/- steps already stored in values, are
            // replaced by the file contents.
            loaded = false;
            init();
        }).bounds(width / 2 + 130, navY, 90, 20).build();
        addRenderableWidget(prev);
        addRenderableWidget(next);
        addRenderableWidget(save);
        addRenderableWidget(reload);
    }

    private void toggle(String key) {
        commitEditors();
        Object cur = values.get(key);
        // A non-Boolean value becomes true; a Boolean is inverted.
        values.put(key, !(cur instanceof Boolean) || !(boolean) cur);
        init();
    }

    private void adjust(String key, int dir) {
        // Committing before reading cur means a number typed into this row's box is the one that
        // gets stepped.
        commitEditors();
        Object cur = values.get(key);
        if (cur instanceof Integer || cur instanceof Long) {
            // Whole numbers move by exactly one, with no lower or upper bound.
            long v = ((Number) cur).longValue() + dir;
            values.put(key, cur instanceof Integer ? (Object) Integer.valueOf((int) v) : Long.valueOf(v));
        } else if (cur instanceof Number) {
            double v = ((Number) cur).doubleValue();
            // The step scales with the value: 2.0 moves to 2.2 or 1.8, while 0.05 uses the 0.1
            // floor and moves to 0.15 or -0.05; binary rounding can show as values like
            // 0.30000000000000004.
            double step = Math.max(0.1, Math.abs(v) * 0.1);
            values.put(key, v + dir * step);
        }
        // Rebuilds the page so the box shows the new value.
        init();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with one solid ARGB fill in place of the default background.
        g.fill(0, 0, width, height, 0xE8101418);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background and widgets first, so the text below is painted on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 14, 0xFFFFFF);
        // Page numbers are shown one-based, with the total row count from keys.
        g.drawString(font, "第 " + (page + 1) + " / " + pageCount() + " 页，共 " + keys.size() + " 项（悬停查看说明）", 16, 28, 0xAAAAAA, false);
        int from = page * PER_PAGE;
        int to = Math.min(keys.size(), from + PER_PAGE);
        for (int i = from; i < to; i++) {
            String key = keys.get(i);
            int y = 46 + (i - from) * ROW_HEIGHT;
            String label = LABELS.getOrDefault(key, key);
            g.drawString(font, label, 16, y + 6, 0xFFFFFF, true);
            Object cur = values.get(key);
            // 没有输入框的数值：在右侧画出当前值
            if (cur instanceof Number && !numberEditors.containsKey(key)) {
                String cs = String.valueOf(cur);
                int cw = font.width(cs);
                g.drawString(font, cs, width - 204 - cw, y + 6, 0xFFD479, true);
            }
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving; only the save button writes the files before
        // closing.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
