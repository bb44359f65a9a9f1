/*
 * Holds per-rider henshin animation settings: animation id, armor-appear time, lock time and an
 * enabled flag. On first access, ensureLoaded seeds a map with built-in defaults and merges in the
 * riders section of the main config file. If the main file has no riders section or an empty one,
 * it reads the legacy file instead. It then writes the merged section back and deletes the legacy
 * file only when the save succeeded. rider(), all(), isAnimationEnabled() and reload() lock on the
 * class and trigger the load. Seconds are converted to ticks at 20 per second, and Ryuki-series
 * names are also gated by a group switch in HenshinConfig.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个骑士变身动画的时间节点配置，存放在 {@link ConfigFileIO} 主配置文件的 {@code riders} 段：
 * <pre>
 * {
 *   "riders": {
 *     "kuuga": {
 *       "animation_id": "kuuga.henshin",  // 留空 + 不在默认表里 → 该骑士无变身动画
 *       "armor_appear_seconds": 3.0,
 *       "lock_seconds": 4.25,
 *       "animation_enabled": true
 *     }
 *   }
 * }
 * </pre>
 *
 * <p>加载策略：
 * <ol>
 *   <li>先写内置默认值到内存表。</li>
 *   <li>{@link ConfigFileIO#load() 读主文件}；主文件没有 {@code riders} 时改读 {@link ConfigFileIO#loadLegacy(Path) 老文件}（兼容升级）。</li>
 *   <li>把合并后的 {@code riders} 段写回主文件，并删除老文件（主文件已有但读不了时两者都不做，保留用户的文件）。</li>
 *   <li>日志打印每个骑士最终生效的值。</li>
 * </ol>
 */
public final class HenshinTimingConfig {

    /**
     * Immutable value object, so all() can hand out the same instances without copying them.
     */
    public static final class RiderTiming {
        private final String animationId;
        private final double armorAppearSeconds;
        private final double lockSeconds;
        private final boolean enabled;

        /**
         * Riders built with this constructor have their animation enabled by default.
         */
        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds) {
            this(animationId, armorAppearSeconds, lockSeconds, true);
        }

        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds, boolean enabled) {
            this.animationId = animationId;
            this.armorAppearSeconds = armorAppearSeconds;
            this.lockSeconds = lockSeconds;
            this.enabled = enabled;
        }

        /**
         * 该骑士的变身&锁定动画是否启用（见 {@link #isAnimationEnabled}）。
         */
        public boolean enabled() { return enabled; }

        public String animationId()         { return animationId; }
        /**
         * Rounds to the nearest tick, for example 4.25 s × 20 = 85 ticks and 2.1 s × 20 = 42
         * ticks.
         */
        public int    armorAppearTick()     { return (int) Math.round(armorAppearSeconds * 20.0); }
        public int    lockTicks()           { return (int) Math.round(lockSeconds * 20.0); }
        public double armorAppearSeconds()  { return armorAppearSeconds; }
        public double lockSeconds()         { return lockSeconds; }
    }

    private static final RiderTiming KUUGA_DEFAULT   = new RiderTiming("kuuga.henshin",   3.00, 4.25);
    private static final RiderTiming AGITO_DEFAULT   = new RiderTiming("agito_henshin1",   0.5, 1.00);
    private static final RiderTiming DECADE_DEFAULT  = new RiderTiming("decade_henshin",  2.2, 4.25);
    private static final RiderTiming BLADE_DEFAULT   = new RiderTiming("blade_henshin",   1.6, 2.4);
    private static final RiderTiming FAIZ_DEFAULT     = new RiderTiming("faiz_henshin",     2.1, 2.8);
    /**
     * Uses the same animation id and timings as faiz.
     */
    private static final RiderTiming KAIXA_DEFAULT   = new RiderTiming("faiz_henshin",  2.1, 2.8);
    private static final RiderTiming KABUTO_DEFAULT  = new RiderTiming("kabuto_henshin",  0.8, 1.2);
    private static final RiderTiming RYUKI_DEFAULT           = new RiderTiming("ryuki_henshin",            2.0, 2.8, false);
    /**
     * Not seeded into RIDERS, so it is reached only through defaultFor with the name "zi_o".
     */
    private static final RiderTiming ZIO_DEFAULT             = new RiderTiming("zio_henshin",              3.0, 3.25, true);
    private static final RiderTiming AMAZON_ALPHA_DEFAULT    = new RiderTiming("amazon_alpha_henshin",     1.7, 4.7);
    private static final RiderTiming ICHIGO_DEFAULT          = new RiderTiming("kamenrider_ichigo_henshin", 3.5, 4.25);
    private static final RiderTiming BLACK_SUN_DEFAULT       = new RiderTiming("black_henshin_black",      3.75, 4.0);

    /**
     * Keys are lowercase. Insertion order is kept, so the file and the log list the seeded riders
     * first, then riders found only in the config. The map is not thread-safe and is touched only
     * under the class lock.
     */
    private static final Map<String, RiderTiming> RIDERS = new LinkedHashMap<>();
    private static volatile boolean loaded = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HenshinTimingConfig() {}

    /**
     * RIDERS keys are lowercase, so the name is lowercased for the lookup. A null name throws.
     * Holds the class lock, so a reload cannot clear the map under the lookup.
     */
    public static synchronized RiderTiming rider(String riderName) {
        ensureLoaded();
        RiderTiming t = RIDERS.get(riderName.toLowerCase());
        // Only names missing from the map reach defaultFor. An unknown name gets an empty id and
        // zero times, which triggers the warning below.
        if (t == null) t = defaultFor(riderName);
        // animation_id 空时变身无动画，warn 一次（去重，避免日志刷屏）。
        if ((t.animationId() == null || t.animationId().isEmpty())
            && WARNED_EMPTY_ANIM.add(riderName.toLowerCase())) {
            GenericHenshinMod.LOGGER.warn(
                "HenshinTimingConfig[{}]: animation_id 为空（配置缺失且无默认值）→ 变身将没有动作；"
                    + "若 assets/generic_henshin/player_animations 下有对应动画，请在 config 里补 animation_id",
                riderName);
        }
        return t;
    }

    /** 全部骑士的时间节点（id 小写 → timing）的副本。 */
    public static synchronized Map<String, RiderTiming> all() {
        ensureLoaded();
        // The copy stops callers from changing RIDERS; the RiderTiming values are shared, which is
        // harmless because they are immutable.
        return new LinkedHashMap<>(RIDERS);
    }

    private static RiderTiming defaultFor(String riderName) {
        return switch (riderName.toLowerCase()) {
            case "kuuga"          -> KUUGA_DEFAULT;
            case "agito"          -> AGITO_DEFAULT;
            case "decade"         -> DECADE_DEFAULT;
            case "blade"          -> BLADE_DEFAULT;
            case "kaixa"       -> KAIXA_DEFAULT;
            case "amazon_alpha"   -> AMAZON_ALPHA_DEFAULT;
            case "ichigo"         -> ICHIGO_DEFAULT;
            case "zi_o"            -> ZIO_DEFAULT;
            // Creates a new entry on each call, with an empty id, zero times and enabled true.
            default               -> new RiderTiming("", 0, 0);
        };
    }

    // ---- 加载 ----

    private static double readSeconds(JsonObject src, String key) {
        // Zero means "not set". A missing key, a null, a non-number such as "abc" (which throws
        // and is caught), zero or a negative value all return 0, and the merge then keeps the
        // default. For example, -1 gives 0, so the default is used.
        try {
            if (!src.has(key) || src.get(key).isJsonNull()) return 0;
            double v = src.get(key).getAsDouble();
            return v > 0 ? v : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** 已警告过 animation_id 为空的骑士（去重，避免每次 rider() 刷日志）。 */
    private static final Set<String> WARNED_EMPTY_ANIM = ConcurrentHashMap.newKeySet();

    /**
     * Reentrant with the synchronized callers, which already hold the same class lock.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (HenshinTimingConfig.class) {
            if (loaded) return;

            // 1) 代码默认值先灌入（兜底）
            RIDERS.put("kuuga",        KUUGA_DEFAULT);
            RIDERS.put("agito",        AGITO_DEFAULT);
            RIDERS.put("decade",       DECADE_DEFAULT);
            RIDERS.put("blade",        BLADE_DEFAULT);
            RIDERS.put("faiz",         FAIZ_DEFAULT);
            RIDERS.put("kaixa",     KAIXA_DEFAULT);
            RIDERS.put("kabuto",       KABUTO_DEFAULT);
            RIDERS.put("ryuki",        RYUKI_DEFAULT);
            RIDERS.put("amazon_alpha", AMAZON_ALPHA_DEFAULT);
            RIDERS.put("ichigo",       ICHIGO_DEFAULT);
            RIDERS.put("black_sun",    BLACK_SUN_DEFAULT);

            // 2) 读主文件 → 内存合并（若有，优先于默认值）；否则改读老文件（升级兼容）
            Path legacyPath = ConfigFileIO.legacyTimingPath();
            JsonObject rootMain = ConfigFileIO.load();
            JsonObject ridersObj = null;
            if (rootMain.has("riders") && rootMain.get("riders").isJsonObject()) {
                ridersObj = rootMain.getAsJsonObject("riders");
            }
            // The legacy file is consulted only when the main file gives no usable riders; it is
            // never merged with a non-empty main section.
            if (ridersObj == null || ridersObj.size() == 0) {
                JsonObject rootLegacy = ConfigFileIO.loadLegacy(legacyPath);
                if (rootLegacy != null && rootLegacy.has("riders")
                    && rootLegacy.get("riders").isJsonObject()) {
                    ridersObj = rootLegacy.getAsJsonObject("riders");
                    GenericHenshinMod.LOGGER.info(
                        "HenshinTimingConfig: migrating legacy {} into {}",
                        legacyPath, ConfigFileIO.path());
                }
            }
            // An empty object makes the merge loop a no-op, so only the defaults are written back.
            if (ridersObj == null || ridersObj.size() == 0) {
                ridersObj = new JsonObject();
            }

            for (Map.Entry<String, JsonElement> entry : ridersObj.entrySet()) {
                String riderName = entry.getKey().toLowerCase();
                // Because the written section is rebuilt from RIDERS, skipped entries here,
                // including non-object values, are dropped from the file on save.
                if (riderName.equals("amazons")) continue;  // 跳过 amazons 条目
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject t = entry.getValue().getAsJsonObject();

                // If animation_id is not a string, such as an object, getAsString throws and the
                // id stays empty.
                String id = "";
                try {
                    if (t.has("animation_id") && !t.get("animation_id").isJsonNull()) {
                        id = t.get("animation_id").getAsString();
                    }
                } catch (Throwable ignored) {}
                // Unlike the other fields, this always replaces the default. An entry without
                // animation_enabled turns a default-false rider such as ryuki back to true.
                boolean enabled = true;
                try {
                    if (t.has("animation_enabled") && !t.get("animation_enabled").isJsonNull()) {
                        enabled = t.get("animation_enabled").getAsBoolean();
                    }
                } catch (Throwable ignored) {}

                double armorSeconds = readSeconds(t, "armor_appear_seconds");
                double lockSeconds  = readSeconds(t, "lock_seconds");

                // A rider from the config only is taken as written, even with an empty id or zero
                // times. A seeded rider keeps each default field that the config leaves unset. For
                // example, kuuga with armor 2.5 and lock 0 ends up as armor 2.5 and lock 4.25.
                RiderTiming base = RIDERS.get(riderName);
                if (base == null) {
                    // 配置里有、但代码默认表里没有的新骑士：以配置为准
                    RIDERS.put(riderName, new RiderTiming(id, armorSeconds, lockSeconds, enabled));
                } else {
                    RIDERS.put(riderName, new RiderTiming(
                        (id != null && !id.isEmpty()) ? id : base.animationId(),
                        armorSeconds > 0 ? armorSeconds : base.armorAppearSeconds(),
                        lockSeconds  > 0 ? lockSeconds  : base.lockSeconds(),
                        enabled));  // 开关取配置条目的值
                }
            }

            // 3) 把合并后的 riders 段写回主文件
            JsonObject out = new JsonObject();
            // Every map entry is written, including defaults for riders missing from the file, so
            // the file ends up listing every known rider with all four fields.
            for (Map.Entry<String, RiderTiming> kv : RIDERS.entrySet()) {
                RiderTiming rt = kv.getValue();
                JsonObject t = new JsonObject();
                t.addProperty("animation_id", rt.animationId());
                t.addProperty("armor_appear_seconds", rt.armorAppearSeconds());
                t.addProperty("lock_seconds", rt.lockSeconds());
                t.addProperty("animation_enabled", rt.enabled());
                out.add(kv.getKey(), t);
            }
            // Replaces only the riders section; other top-level keys read from the main file are
            // kept.
            rootMain.add("riders", out);
            boolean saved = ConfigFileIO.save(rootMain);

            // 4) 老文件合并完成，删掉（主文件没写成时保留老文件）
            if (saved && Files.exists(legacyPath)) ConfigFileIO.deleteLegacy(legacyPath);

            // Set before logging, so the log loop reads the finished map.
            loaded = true;
            for (Map.Entry<String, RiderTiming> kv : RIDERS.entrySet()) {
                RiderTiming t = kv.getValue();
                GenericHenshinMod.LOGGER.info(
                    "HenshinTimingConfig[{}]: anim={}, armor@{}s ({}t), lock {}s ({}t)",
                    kv.getKey(), t.animationId(),
                    t.armorAppearSeconds(), t.armorAppearTick(),
                    t.lockSeconds(), t.lockTicks());
            }
        }
    }

    public static synchronized void reload() {
        loaded = false;
        // Clearing before the reload means config-only riders removed from the file disappear, and
        // defaults are re-seeded fresh.
        RIDERS.clear();
        ensureLoaded();
    }

    // ============ 变身&锁定动画开关覆盖 ============
    // 龙骑系列骑士名字集合，用名字匹配。
    private static final Set<String> RYUKI_SERIES = Set.of(
        "ryuki", "knight", "scissors", "zolda", "raia", "gai", "ouja", "odin",
        "tiger", "imperer", "femme", "ryuga", "verde", "abyss", "fatale", "blade_mirror");

    /** 该骑士的变身&锁定动画是否启用（null 或无条目 → true）。 */
    public static synchronized boolean isAnimationEnabled(String riderName) {
        ensureLoaded();
        // Checked before toLowerCase, which would throw on null.
        if (riderName == null) return true;
        String rn = riderName.toLowerCase();
        // 龙骑系列有总开关：关闭则整组一律关
        if (RYUKI_SERIES.contains(rn) && !HenshinConfig.isRyukiSeriesAnimationEnabled()) return false;
        RiderTiming t = RIDERS.get(rn);
        // Names missing from the map count as enabled; otherwise the merged per-rider flag
        // decides.
        return t == null || t.enabled();
    }

}
