/*
 * Loads the item wheel settings from a JSON file in the config directory into three static values,
 * and writes the current defaults out when the file is missing. The file is parsed as a generic
 * map, so every number arrives as a Double and is cut to an int.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** config/generic_henshin_item_wheel.json（配置界面可改；数字可能写成小数）。 */
public final class ItemWheelConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The values are volatile so other threads see the last reload without locking. Only reload,
     * which is synchronized, writes them.
     */
    private static volatile boolean enabled = true;
    private static volatile int cooldownTicks = 100;
    private static volatile int maxSavedPerForm = 9;

    private ItemWheelConfig() {}

    public static boolean isEnabled() { return enabled; }
    public static int getCooldownTicks() { return cooldownTicks; }
    public static int getMaxSavedPerForm() { return maxSavedPerForm; }

    /** Reads the file, or writes the defaults when it is missing. */
    public static synchronized void reload() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json");
        try {
            if (Files.exists(path)) {
                // In a Map<String, Object>, Gson parses every JSON number as a Double, for example
                // 100 becomes 100.0. That is why the checks below test for Number.
                Map<String, Object> m = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {}.getType());
                // An empty file parses to null; the current values are kept and nothing is
                // written.
                if (m == null) return;
                // A missing key or a value of the wrong type leaves the earlier value. For example
                // "cooldownTicks": "100" as a string is ignored, and 12.7 becomes 12.
                if (m.get("enabled") instanceof Boolean b) enabled = b;
                if (m.get("cooldownTicks") instanceof Number n) cooldownTicks = n.intValue();
                if (m.get("maxSavedPerForm") instanceof Number n) maxSavedPerForm = n.intValue();
                // An existing file is never rewritten, so keys it lacks are not added to it.
                return;
            }
            // LinkedHashMap keeps the written keys in this order, with the comment first.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_comment", "物品轮盘配置（界面可改）");
            m.put("enabled", enabled);
            m.put("cooldownTicks", cooldownTicks);
            m.put("maxSavedPerForm", maxSavedPerForm);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(m), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("Failed to read item wheel config: {}", e.toString());
        }
    }
}
