/*
 * Checks how HenshinConfig handles settings.json. Hand-written values are read, and the keys
 * missing from the file are added on load, each with a "_comment_" key. Loose types are coerced, a
 * broken file is left untouched while the last values stay in force, and setters save at once. One
 * static Game and file are shared, so later tests can see what earlier ones wrote.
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

class HenshinConfigTest {
    @TempDir static Path dir;
    static Path file;

    @BeforeAll
    static void start() { Game.start(dir); file = dir.resolve("config/generic_henshin/settings.json"); }

    static JsonObject written() throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    @Test
    void handEditedValueIsReadAndMissingKeysAreWritten() throws Exception {
        Files.createDirectories(file.getParent());
        // Only three keys are given; loading writes all the others.
        Files.writeString(file, "{\"explosionPower\": 5, \"penaltyEnabled\": false, \"penaltyThreshold\": 9}");
        HenshinConfig.loadSettings();
        assertEquals(5, HenshinConfig.getExplosionPower());
        assertFalse(HenshinConfig.isPenaltyEnabled());
        JsonObject o = written();
        assertEquals(5, o.get("explosionPower").getAsInt());
        // The missing penaltyResetHealth is filled with 6, and the hand-written 9 keeps its
        // whole-number form.
        assertEquals(6, o.get("penaltyResetHealth").getAsInt());
        assertEquals("9", String.valueOf(o.get("penaltyThreshold")));
        assertFalse(o.getAsJsonObject("krcsmRiders").get("kiva").getAsBoolean());
    }

    @Test
    void missingFileIsWrittenWithEverySettingAndItsComment() throws Exception {
        Files.deleteIfExists(file);
        HenshinConfig.loadSettings();
        JsonObject o = written();
        assertTrue(o.has("_comment") && o.has("removeFormLock") && o.has("bladeCardEffectEnabled"));
        // Every setting has a matching "_comment_" key.
        for (String k : o.keySet()) if (!k.startsWith("_comment")) assertTrue(o.has("_comment_" + k), k);
    }

    @Test
    void lenientTypesFloorsAndBrokenFile() throws Exception {
        Files.createDirectories(file.getParent());
        // 3.9 is floored to 3, the string "false" leaves creativeImmune true, and an interval of 0
        // is raised to 1.
        Files.writeString(file, "{\"knockbackStrength\": 3.9, \"creativeImmune\": \"false\", \"hudTransformCheckInterval\": 0}");
        HenshinConfig.loadSettings();
        assertEquals(3, HenshinConfig.getKnockbackStrength());
        assertTrue(HenshinConfig.isCreativeImmune());
        assertEquals(1, HenshinConfig.getHudTransformCheckInterval());
        Files.writeString(file, "{broken");
        HenshinConfig.loadSettings();
        // A file that cannot be parsed is not rewritten, and the value read before (3) stays in
        // force.
        assertEquals("{broken", Files.readString(file));
        assertEquals(3, HenshinConfig.getKnockbackStrength());
    }

    @Test
    void flightSwitchFollowsItsKeyInTheFile() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"replaceFlyWithGlide\": false}");
        FlightReplaceConfig.reload();
        assertFalse(FlightReplaceConfig.isEnabled());
        Files.writeString(file, "{\"replaceFlyWithGlide\": true}");
        // The flight switch is read from this same file and also follows a
        // HenshinConfig.loadSettings() reload.
        HenshinConfig.loadSettings();
        assertTrue(FlightReplaceConfig.isEnabled());
    }

    @Test
    void setterSavesAtOnce() throws Exception {
        HenshinConfig.setRemoveFormLockEnabled(false);
        assertFalse(written().get("removeFormLock").getAsBoolean());
        // Set back to true so other tests start from the default.
        HenshinConfig.setRemoveFormLockEnabled(true);
    }
}
