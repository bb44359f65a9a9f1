/*
 * Checks HenshinTimingConfig, which keeps per-rider henshin timing under "riders" in
 * generic_henshin.json. File values merge over built-in defaults and the result is written back,
 * keeping unrelated top-level keys. Seconds become ticks at 20 per second, e.g. 5 s to 100 and 9 s
 * to 180. A henshin_timing.json beside the main file is migrated once and then deleted, while an
 * unreadable main file stays as it is. Rider names are matched without regard to case.
 */
package com.example.generichenshin.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Game;

class HenshinTimingConfigTest {
    @TempDir static Path dir;
    static Path main, legacy;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
        main = dir.resolve("config/generic_henshin/generic_henshin.json");
        legacy = main.resolveSibling("henshin_timing.json");
        Files.createDirectories(main.getParent());
    }

    static JsonObject riders() throws Exception {
        return JsonParser.parseString(Files.readString(main)).getAsJsonObject().getAsJsonObject("riders");
    }

    @Test
    void fileMergesOverDefaultsAndIsWrittenBack() throws Exception {
        Files.writeString(main, "{\"other\": 1, \"riders\": {\"kuuga\": {\"armor_appear_seconds\": 5, \"animation_id\": \"\"},"
                + " \"blade\": {\"animation_enabled\": false}, \"nova\": {\"animation_id\": \"n\", \"lock_seconds\": 2},"
                + " \"amazons\": {\"animation_id\": \"a\"}}}");
        HenshinTimingConfig.reload();
        HenshinTimingConfig.RiderTiming k = HenshinTimingConfig.rider("kuuga");
        // An empty animation_id falls back to the default id.
        assertEquals("kuuga.henshin", k.animationId());
        assertEquals(100, k.armorAppearTick());
        // The lock time comes from the defaults (85 ticks) because kuuga's entry does not set it.
        assertEquals(85, k.lockTicks());
        assertFalse(HenshinTimingConfig.isAnimationEnabled("blade"));
        assertTrue(HenshinTimingConfig.isAnimationEnabled("kabuto"));
        // 2 seconds of lock becomes 40 ticks.
        assertEquals(40, HenshinTimingConfig.rider("nova").lockTicks());
        assertEquals(100, HenshinTimingConfig.rider("Kuuga").armorAppearTick());
        assertEquals("faiz_henshin", HenshinTimingConfig.rider("Faiz").animationId());
        JsonObject r = riders();
        // Twelve known riders are written back. The unknown "amazons" entry is dropped, and the
        // unrelated "other" key is kept.
        assertEquals(12, r.size());
        assertFalse(r.has("amazons"));
        assertEquals(5.0, r.getAsJsonObject("kuuga").get("armor_appear_seconds").getAsDouble());
        // Ryuki's animation is off by default.
        assertFalse(r.getAsJsonObject("ryuki").get("animation_enabled").getAsBoolean());
        assertEquals(1, JsonParser.parseString(Files.readString(main)).getAsJsonObject().get("other").getAsInt());
    }

    @Test
    void legacyFileIsMigratedOnceAndDeleted() throws Exception {
        Files.deleteIfExists(main);
        Files.writeString(legacy, "{\"riders\": {\"agito\": {\"lock_seconds\": 9}}}");
        HenshinTimingConfig.reload();
        // 9 seconds from the legacy file becomes 180 ticks.
        assertEquals(180, HenshinTimingConfig.rider("agito").lockTicks());
        assertFalse(Files.exists(legacy));
        assertEquals(9.0, riders().getAsJsonObject("agito").get("lock_seconds").getAsDouble());
    }

    @Test
    void unreadableMainFileAndTheLegacyFileAreKept() throws Exception {
        Files.writeString(main, "{broken");
        Files.writeString(legacy, "{\"riders\": {\"agito\": {\"lock_seconds\": 9}}}");
        HenshinTimingConfig.reload();
        // With the main file broken, the legacy values are still read, but neither file is changed
        // or deleted.
        assertEquals(180, HenshinTimingConfig.rider("agito").lockTicks());
        assertEquals("{broken", Files.readString(main));
        assertTrue(Files.exists(legacy));
        Files.delete(legacy);
    }

    @Test
    void ryukiSeriesSwitchAndUnknownRiders() throws Exception {
        Files.deleteIfExists(main);
        HenshinTimingConfig.reload();
        assertFalse(HenshinTimingConfig.isAnimationEnabled("Knight"));
        // The Ryuki series switch enables Knight while Ryuki itself stays off.
        HenshinConfig.setRyukiSeriesAnimationEnabled(true);
        assertTrue(HenshinTimingConfig.isAnimationEnabled("knight"));
        assertFalse(HenshinTimingConfig.isAnimationEnabled("ryuki"));
        HenshinConfig.setRyukiSeriesAnimationEnabled(false);
        // Unknown and null names count as enabled.
        assertTrue(HenshinTimingConfig.isAnimationEnabled("unknown") && HenshinTimingConfig.isAnimationEnabled(null));
    }
}
