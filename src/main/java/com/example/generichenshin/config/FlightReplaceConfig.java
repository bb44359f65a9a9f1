/*
 * Reads one on/off switch from a JSON settings file in the config directory, loading it lazily on
 * the first isEnabled() call. Loading uses double-checked locking over two volatile flags. A
 * boolean stored under the key wins, a non-boolean value falls back to true, and a missing key
 * keeps the current value. After each load the key and a comment entry are added to the file if
 * the key is absent, so users can find the switch. All I/O and parse errors are logged and never
 * thrown.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 飞行替换滑翔功能的开关：{@code config/generic_henshin/settings.json}。
 *
 * <ul>
 *   <li>{@code true}：开启</li>
 *   <li>{@code false}：关闭</li>
 * </ul>
 */
public final class FlightReplaceConfig {

    /** 共享 settings 文件名。 */
    public static final String FILE_NAME = "settings.json";

    /** 本配置在 {@link #FILE_NAME} 里的 key。 */
    public static final String KEY = "replaceFlyWithGlide";

    /** 文件中缺少有效值时的默认值：开启。 */
    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Not reset by reload, so if the key is removed from the file the previous in-memory value
     * stays in force.
     */
    private static volatile boolean enabled = DEFAULT_ENABLED;
    private static volatile boolean loaded = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FlightReplaceConfig() {}

    /** 当前是否启用飞行替换滑翔。 */
    public static boolean isEnabled() {
        ensureLoaded();
        return enabled;
    }

    /**
     * Clearing the flag first makes ensureLoaded skip its early return and read the file again.
     */
    public static void reload() {
        loaded = false;
        ensureLoaded();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (FlightReplaceConfig.class) {
            // The second check inside the lock stops two threads that both passed the first check
            // from loading twice.
            if (loaded) return;

            Path path = FMLPaths.CONFIGDIR.get()
                .resolve("generic_henshin").resolve(FILE_NAME);

            if (Files.exists(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // A top-level JSON value that is not an object throws here, and the catch
                    // below logs it, leaving enabled unchanged.
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (root != null && root.has(KEY)) {
                        JsonPrimitive p = root.getAsJsonPrimitive(KEY);
                        // For example, false gives false, while the string "no" gives the default
                        // true.
                        enabled = (p != null && p.isBoolean()) ? p.getAsBoolean() : DEFAULT_ENABLED;
                    }
                } catch (Exception e) {
                    GenericHenshinMod.LOGGER.error("FlightReplaceConfig: failed to load {}: {}", path, e.toString());
                }
            }

            // Runs even after a failed read; if the file still cannot be parsed, ensureKeyPresent
            // only logs a warning and does not overwrite it.
            ensureKeyPresent(path);
            loaded = true;
            GenericHenshinMod.LOGGER.info("FlightReplaceConfig: {} = {}", KEY, enabled);
        }
    }

    /**
     * 若 settings.json 不存在或里面缺少 {@value #KEY}，就把当前值 + 说明写进去。
     * 已存在该 key 则不改文件。
     */
    private static void ensureKeyPresent(Path path) {
        try {
            JsonObject root;
            if (Files.exists(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                }
            } else {
                root = new JsonObject();
            }
            // If the key exists with any value, even a non-boolean, the file is left exactly as
            // the user wrote it.
            if (root == null) return;
            if (root.has(KEY)) return;

            // Added before the key, so the comment entry appears just above the value in the
            // pretty-printed output.
            root.add("_comment_" + KEY,
                GSON.toJsonTree("飞行替换滑翔buff开关：true=飞行效果替换成滑翔，false=保留飞行效果"));
            root.add(KEY, GSON.toJsonTree(enabled));

            Files.createDirectories(path.getParent());
            // The whole object is rewritten, and the other keys are kept because root was parsed
            // from the existing file.
            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            GenericHenshinMod.LOGGER.info("FlightReplaceConfig: key {} appended to {}", KEY, path);
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("FlightReplaceConfig: cannot append key to {}: {}", path, e.toString());
        }
    }
}
