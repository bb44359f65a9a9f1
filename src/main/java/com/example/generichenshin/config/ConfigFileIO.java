/*
 * Reads and writes the main JSON config file and reads or deletes the older timing file. Reads
 * never throw. A missing, unreadable or non-object file comes back as null from loadLegacy and as
 * an empty object from load. save refuses to overwrite a main file that has content but cannot be
 * parsed.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 主配置文件 config/generic_henshin/generic_henshin.json 的读写（配置界面编辑的也是这个文件的 riders 段），
 * 以及旧版变身时间文件的迁移。
 */
final class ConfigFileIO {
    /**
     * Pretty-printed output with HTML escaping turned off, so characters such as < and = stay
     * literal in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ConfigFileIO() {}

    static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("generic_henshin.json");
    }

    static Path legacyTimingPath() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("henshin_timing.json");
    }

    /** 主文件；不存在或读不了时为空对象。 */
    static JsonObject load() {
        JsonObject root = loadLegacy(path());
        return root != null ? root : new JsonObject();
    }

    /** 不存在或读不了时为 null。 */
    static JsonObject loadLegacy(Path p) {
        if (!Files.exists(p)) return null;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            // Valid JSON that is not an object, such as an array, is treated the same as an
            // unreadable file.
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: cannot read {}: {}", p, e.toString());
            return null;
        }
    }

    /** 写成时为 true；已有、非空却读不了的主文件保留原样（不覆盖），返回 false。 */
    static boolean save(JsonObject root) {
        try {
            // For example, a file containing "{broken" fails to parse and is not blank, so it is
            // left untouched and false is returned. A missing or blank file is written.
            if (Files.exists(path()) && loadLegacy(path()) == null
                    && !Files.readString(path(), StandardCharsets.UTF_8).isBlank()) return false;
            // Creates the generic_henshin folder on first save.
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(root), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: cannot write {}: {}", path(), e.toString());
            return false;
        }
    }

    static void deleteLegacy(Path p) {
        try {
            // An already missing file is not an error.
            Files.deleteIfExists(p);
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: cannot delete {}: {}", p, e.toString());
        }
    }
}
