/*
 * Drives a scripted Game session through text actions to check the saved-item wheel: saving the
 * held stack for the current form with sneak plus the save key, using an entry while another slot
 * is held, deleting, HUD drawing, delayed storage and the JSON config. Each test gets a fresh temp
 * directory whose config sets a 60-tick cooldown and at most 2 entries per form, and the limits
 * asserted below follow from those two numbers. The helpers only build action strings. Every check
 * reads either the printed output or ItemWheelClient.getItems(), the client's list for the current
 * form.
 */
package com.example.generichenshin.addon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.addon.client.ItemWheelClient;

import net.minecraft.world.item.Items;
import standin.Game;

class ItemWheelTest {
    /**
     * Key mapping names passed to the Game's "key", "hold" and "release" actions.
     */
    static final String SAVE = "key.generic_henshin_item_wheel.save", HOLD = "key.generic_henshin_item_wheel.hold",
            DELETE = "key.generic_henshin_item_wheel.delete";
    @TempDir Path dir;
    Game g;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The numbers are written as decimals (60.0, 2.0) on purpose: the tests expect them read
        // as the whole values 60 ticks and 2 entries.
        Files.writeString(dir.resolve("config/generic_henshin_item_wheel.json"), "{\"enabled\": true, \"cooldownTicks\": 60.0, \"maxSavedPerForm\": 2.0}");
        g = Game.start(dir);
        // Ten ticks let the world and client settle before the first scripted action.
        g.run("tick 10");
    }

    @AfterEach
    void stop() {
        // Releasing every key a test may hold keeps a stuck sneak or wheel key from carrying into
        // close() when an assert failed mid-wheel.
        run("release key.sneak", "release " + HOLD, "release " + DELETE);
        g.close();
    }

    /**
     * Collects the output of all actions, unlike the config-screen test's run, which keeps only
     * the last.
     */
    String run(String... actions) {
        List<String> out = new ArrayList<>();
        for (String a : actions) out.addAll(g.run(a));
        return String.join("\n", out);
    }

    /** Shift+Z with the given hotbar slot selected. */
    String save(int slot) { return run("select " + slot, "hold key.sneak", "key " + SAVE, "tick 2", "release key.sneak"); }

    /** Shift + the wheel key held, the actions done, then released. */
    String wheel(String key, String... during) {
        // Two ticks after pressing let the hold register before the scroll or hud actions in
        // during are run.
        run("hold key.sneak", "hold " + key, "tick 2");
        String out = run(during);
        return out + run("release " + key, "tick 2", "release key.sneak");
    }

    /**
     * Renders entries as "count id", e.g. "4 minecraft:ender_pearl", so whole lists compare with
     * plain equality.
     */
    static List<String> wheelItems() { return ItemWheelClient.getItems().stream().map(s -> s.getCount() + " " + s.getItem()).toList(); }

    @Test
    void saveKeepsOneEntryPerItemAndRefusesPastTheMaximum() {
        run("give minecraft:ender_pearl 3", "give minecraft:diamond", "give minecraft:stick");
        save(0);
        save(1);
        // A third distinct item (the stick) is refused because maxSavedPerForm is 2.
        assertTrue(save(2).contains("This form's wheel is full (max 2)"));
        run("give minecraft:ender_pearl");
        // Saving more pearls merges into the existing entry, 3 + 1 = 4, rather than adding a third
        // entry.
        save(0);
        assertEquals(List.of("4 minecraft:ender_pearl", "1 minecraft:diamond"), wheelItems());
    }

    @Test
    void useKeepsTheChangedStackAppliesCooldownsAndRefusesASecondUse() {
        run("give minecraft:ender_pearl 3", "give minecraft:stick");
        save(0);
        run("select 1");
        // With the stick in hand, the use draws from the wheel's own stored stack (3 to 2) while
        // the hand and the pearls in slot 0 stay as they were.
        wheel(HOLD);
        assertEquals(List.of("2 minecraft:ender_pearl"), wheelItems());
        assertEquals(Items.STICK, g.player.getMainHandItem().getItem());
        assertEquals(3, g.player.getInventory().getItem(0).getCount());
        // The 60-tick cooldown has run only a few ticks by now, so more than 55 remain.
        assertTrue(g.player.getEffect(GenericHenshinMod.PENALTY_COOLDOWN).getDuration() > 55);
        assertTrue(g.player.getCooldowns().isOnCooldown(Items.ENDER_PEARL));
        assertTrue(wheel(HOLD).contains("That wheel item is still cooling down"));
        assertEquals(List.of("2 minecraft:ender_pearl"), wheelItems());
        // Once the 60-tick cooldown has passed, a second use succeeds and the stored count goes
        // from 2 to 1.
        run("tick 60");
        wheel(HOLD);
        assertEquals(List.of("1 minecraft:ender_pearl"), wheelItems());
    }

    @Test
    void usingUpASavedStackTakesTheItemsLongerCooldown() throws Exception {
        // This file sets a 12-tick cooldown and leaves out maxSavedPerForm; reload() applies it
        // without a restart.
        Files.writeString(dir.resolve("config/generic_henshin_item_wheel.json"), "{\"enabled\": true, \"cooldownTicks\": 12.0}");
        ItemWheelConfig.reload();
        run("give minecraft:ender_pearl");
        save(0);
        run("select 1");
        wheel(HOLD);
        // the ender pearl's own 20 ticks, not the wheel's 12, though its saved stack is used up
        assertTrue(g.player.getEffect(GenericHenshinMod.PENALTY_COOLDOWN).getDuration() > 12);
    }

    @Test
    void deleteWithAnEmptyHandRemovesTheScrolledEntry() {
        run("give minecraft:ender_pearl", "give minecraft:diamond");
        save(0);
        save(1);
        run("select 5");
        // The hand is empty (slot 5). One scroll moves the selection from the pearl to the
        // diamond, and releasing the delete key removes that entry.
        wheel(DELETE, "scroll 1");
        assertEquals(List.of("1 minecraft:ender_pearl"), wheelItems());
    }

    @Test
    void hudShowsNeighboursCurrentNamePositionAndDeleteMark() {
        run("give minecraft:ender_pearl", "give minecraft:diamond");
        save(0);
        save(1);
        String use = wheel(HOLD, "hud", "scroll 1", "hud");
        // The wheel draws the previous item, the current one scaled 1.5, and the next one. With
        // two entries both neighbours are the other item, and after one scroll the pearl is
        // current.
        assertTrue(use.contains("item minecraft:diamond at 4,204\nitem minecraft:ender_pearl at 22,200 scale 1.50\nitem minecraft:diamond at 48,204"), use);
        // The position counter changes from 1/2 to 2/2 when scrolled, and the current item's name
        // is cut short to fit at a fixed spot.
        assertTrue(use.contains("text '1/2' at 66,214") && use.contains("text '2/2' at 66,214") && use.contains("text 'item.minecra...' at 66,204"));
        assertFalse(use.contains("删除"));
        run("select 5");
        // The delete mark appears only in delete mode, not in the use wheel checked just above.
        assertTrue(wheel(DELETE, "hud").contains("text '删除' at 4,190"));
        // Once the keys are released, the normal HUD draws no wheel items.
        assertTrue(run("hud").lines().noneMatch(l -> l.contains("minecraft:ender_pearl")));
    }

    @Test
    void storageIsWrittenAfterADelayReadBackAfterRestartAndFollowsTheForm() throws Exception {
        Path file = dir.resolve("world/generic_henshin_item_wheel/items.json");
        run("give minecraft:ender_pearl");
        save(0);
        // The write is delayed: no file after 30 ticks, but one by 40 ticks. The entry sits under
        // a key ending "|none|none" while untransformed.
        run("tick 30");
        assertFalse(Files.exists(file));
        run("tick 10");
        assertTrue(Files.readString(file).contains("|none|none\": [\n    {\n      \"itemId\": \"minecraft:ender_pearl\""));
        run("restart", "tick 10");
        assertEquals(List.of("1 minecraft:ender_pearl"), wheelItems());
        // Transforming changes the form key, so the wheel shows that form's list, which is empty.
        run("wear feet kuuga_driver", "key transform", "tick 100");
        assertEquals(List.of(), wheelItems());
    }

    @Test
    void aZPressWithAnEmptyHandIsNotSavedLater() {
        // The stick arrives only after the save key was pressed with an empty hand, and it must
        // not be saved in place of the empty hand.
        run("hold key.sneak", "key " + SAVE, "tick 2", "give minecraft:stick", "tick 2", "release key.sneak");
        assertEquals(List.of(), wheelItems());
    }

    @Test
    void theConfigScreenReloadsTheWheelSettingsOnSave() {
        String page = run("screen config");
        // Pages forward up to 40 times until the row appears, so the test does not depend on which
        // page the row is on.
        for (int i = 0; i < 40 && !page.contains("row '每形态保存上限'"); i++) page = run("click 下一页");
        String box = page.lines().filter(l -> l.contains("text box") && l.contains("row '每形态保存上限'")).findFirst().orElseThrow();
        // The text box index is taken from the "[n]" prefix of the screen line and set to 1 before
        // saving.
        run("type " + box.substring(box.indexOf('[') + 1, box.indexOf(']')) + " 1", "click 保存并关闭");
        assertEquals(1, ItemWheelConfig.getMaxSavedPerForm());
        run("give minecraft:ender_pearl", "give minecraft:diamond");
        save(0);
        save(1);
        // With a limit of 1, the diamond is refused and only the pearl remains.
        assertEquals(List.of("1 minecraft:ender_pearl"), wheelItems());
    }

    @Test
    void aDisabledWheelDoesNothing() throws Exception {
        Files.writeString(dir.resolve("config/generic_henshin_item_wheel.json"), "{\"enabled\": false}");
        ItemWheelConfig.reload();
        run("give minecraft:ender_pearl");
        save(0);
        assertEquals(List.of(), wheelItems());
    }
}
