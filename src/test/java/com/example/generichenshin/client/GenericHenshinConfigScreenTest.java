/*
 * Opens the config screen in one Game shared by every test and drives it by clicking widgets by
 * index or label, typing into text boxes by index, and paging. Screen lines read "[index] kind
 * 'value' row 'label'", so the asserts match on that text. Saving writes settings.json,
 * generic_henshin.json and the item-wheel file, then reloads the static configs; tests check both
 * the classes and the JSON on disk. The Game and temp directory are static, so files and settings
 * carry from test to test, and a test that breaks a file restores it.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Game;

class GenericHenshinConfigScreenTest {
    @TempDir static Path dir;
    static Game g;
    static Path cfg;

    @BeforeAll
    static void start() throws Exception {
        cfg = dir.resolve("config");
        Files.createDirectories(cfg);
        Files.writeString(cfg.resolve("generic_henshin_item_wheel.json"), "{\"enabled\": true, \"cooldownTicks\": 60, \"maxSavedPerForm\": 5}");
        g = Game.start(dir);
    }

    /** Runs the actions; returns what the last one printed, as one text. */
    static String run(String... actions) {
        // Keeps only the last action's output, which is the screen as it stands after the final
        // action.
        List<String> out = List.of();
        for (String a : actions) out = g.run(a);
        return String.join("\n", out);
    }

    /**
     * Clicks the next-page label n times; the count of 16 in the paging test shows that extra
     * clicks stay on the last page.
     */
    static String pages(int n) { return run(java.util.Collections.nCopies(n, "click 下一页").toArray(String[]::new)); }

    static JsonObject json(String file) throws Exception { return JsonParser.parseString(Files.readString(cfg.resolve(file))).getAsJsonObject(); }

    @Test
    void toggleStepTypeThenSaveWritesThreeFilesAndReloads() throws Exception {
        // 151 rows over 16 pages.
        assertTrue(run("screen config").contains("第 1 / 16 页，共 151 项"));
        run("click 0");
        // A click on a step button changes a text box's value. The 3 shown here is what
        // HenshinConfig reports after saving.
        assertTrue(run("click 10").contains("[8] text box '3' row '吃瘪爆炸强度'"));
        assertTrue(pages(10).contains("[0] button '开' row '空我：播放变身动画'"));
        assertTrue(run("click 0").contains("[0] button '关' row '空我：播放变身动画'"));
        assertTrue(pages(4).contains("[16] button '开' row '物品轮盘开关'"));
        // Switches the wheel off and types 80 into box 17, the wheel cooldown, which is checked in
        // the file below.
        run("click 16", "type 17 80");
        // A successful save closes the screen.
        assertTrue(run("click 保存并关闭").contains("no screen open"));
        assertFalse(HenshinConfig.isRemoveFormLockEnabled());
        assertEquals(3, HenshinConfig.getExplosionPower());
        assertFalse(HenshinTimingConfig.isAnimationEnabled("kuuga"));
        JsonObject riders = json("generic_henshin/generic_henshin.json").getAsJsonObject("riders");
        assertFalse(riders.getAsJsonObject("ryuki").get("animation_enabled").getAsBoolean());
        // Riders never touched on the screen are still written with full entries, such as zi_o's
        // animation id and 3.25-second lock.
        assertEquals("zio_henshin", riders.getAsJsonObject("zi_o").get("animation_id").getAsString());
        assertEquals(3.25, riders.getAsJsonObject("zi_o").get("lock_seconds").getAsDouble());
        JsonObject wheel = json("generic_henshin_item_wheel.json");
        assertFalse(wheel.get("enabled").getAsBoolean());
        // toString() shows the raw JSON, so this checks that 80 is written as a whole number and
        // not as 80.0.
        assertEquals("80", wheel.get("cooldownTicks").toString());
        assertFalse(json("generic_henshin/settings.json").get("removeFormLock").getAsBoolean());
    }

    @Test
    void pagingStopsAtBothEnds() {
        assertTrue(run("screen config", "click 上一页").contains("第 1 / 16 页"));
        String last = pages(16);
        // The last page holds the per-form limit, showing the 5 written in start().
        assertTrue(last.contains("第 16 / 16 页") && last.contains("[0] text box '5' row '每形态保存上限'"));
    }

    @Test
    void typedTextSurvivesPagingToggleAndStep() {
        run("screen config", "type 2 7", "click 下一页");
        // A typed value survives paging away and back.
        assertTrue(run("click 上一页").contains("[2] text box '7' row '吃瘪后血量'"));
        run("type 5 55", "click 4");
        String out = run("click 0");
        // Clicks elsewhere keep typed text: box 5 keeps 55 while a step raises box 2 from 7 to 8.
        assertTrue(out.contains("[2] text box '8' row") && out.contains("[5] text box '55' row"), out);
    }

    @Test
    void wheelNumbersWrittenAsDecimalsStepByOneAndStayWhole() throws Exception {
        // Decimal values in the file are shown as whole numbers (60). A step adds 1 to give 61,
        // which is saved as the whole number 61.
        Files.writeString(cfg.resolve("generic_henshin_item_wheel.json"), "{\"enabled\": true, \"cooldownTicks\": 60.0, \"maxSavedPerForm\": 5.0}");
        run("screen config");
        assertTrue(pages(14).contains("[17] text box '60' row '物品轮盘冷却'"));
        assertTrue(run("click 19").contains("[17] text box '61' row '物品轮盘冷却'"));
        run("click 保存并关闭");
        assertEquals("61", json("generic_henshin_item_wheel.json").get("cooldownTicks").toString());
    }

    @Test
    void unreadableSettingsAreNotSavedOver() throws Exception {
        Path settings = cfg.resolve("generic_henshin/settings.json");
        run("screen config", "screen close");
        String good = Files.readString(settings);
        // The missing comma makes the file unparseable.
        Files.writeString(settings, "{\"explosionPower\": 4 \"knockbackStrength\": 1}");
        run("screen config");
        // The save is refused, so the screen stays open and the broken file is left exactly as it
        // was.
        assertFalse(run("click 保存并关闭").contains("no screen open"));
        assertEquals("{\"explosionPower\": 4 \"knockbackStrength\": 1}", Files.readString(settings));
        // Restored because the shared directory is used by later tests.
        Files.writeString(settings, good);
    }

    @Test
    void reloadDropsEditsAndHandEditsShow() throws Exception {
        Path settings = cfg.resolve("generic_henshin/settings.json");
        run("screen config");
        // The file is edited by hand while the screen is open; reopening the screen shows the new
        // 7.
        Files.writeString(settings, Files.readString(settings).replaceAll("\"penaltyResetHealth\": \\d+", "\"penaltyResetHealth\": 7"));
        String before = run("screen config");
        assertTrue(before.contains("[2] text box '7' row '吃瘪后血量'"));
        run("click 1", "type 2 99");
        // Reload drops the toggle and the typed 99, so the screen equals its state before those
        // edits, and the config keeps the hand-edited 7.
        assertEquals(before, run("click 重新加载"));
        assertEquals(7, HenshinConfig.getPenaltyResetHealth());
    }
}
