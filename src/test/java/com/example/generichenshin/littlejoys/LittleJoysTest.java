/*
 * Covers the LittleJoys add-on: a pool added to dig and fishing spot loot tables, the
 * spawn_rider_mob loot function, tracking of the mobs it spawns in LittleJoysAddonMod.LINKED_MOBS,
 * material drops from full armour sets, and keeping KRC armour from being replaced by champion
 * gear. Before each fresh Game starts, a datapack gets two tables that differ only in chance:
 * ambush (1.0) and quiet (0.0). Each spawns up to 3 Another Agito within radius 4.
 */
package com.example.generichenshin.littlejoys;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.KickService;
import com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import standin.Data;
import standin.Game;

class LittleJoysTest {
    @TempDir Path dir;
    Game g;

    @BeforeEach
    void start() throws Exception {
        Path tables = Files.createDirectories(dir.resolve("world/datapacks/test/data/test/loot_table"));
        // The %s is filled with the chance by formatted() below.
        String table = "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:diamond\", \"functions\": "
                + "[{\"function\": \"generic_henshin_littlejoys:spawn_rider_mob\", \"mobs\": [\"kamenridercraft:another_agito\"], \"chance\": %s, \"count\": 3, \"radius\": 4}]}]}]}";
        Files.writeString(tables.resolve("ambush.json"), table.formatted("1.0"));
        Files.writeString(tables.resolve("quiet.json"), table.formatted("0.0"));
        g = Game.start(dir);
    }

    @AfterEach
    void stop() { g.close(); }

    String run(String... actions) {
        List<String> out = new ArrayList<>();
        for (String a : actions) out.addAll(g.run(a));
        return String.join("\n", out);
    }

    List<Entity> entities(Class<?> type) {
        return StreamSupport.stream(g.server.overworld().getAllEntities().spliterator(), false).filter(type::isInstance).toList();
    }

    /** Item entities other than the worn pieces: the materials, as "count id". */
    List<String> materials() {
        // Armour pieces dropped on death are filtered out by the end of their item id; "troso"
        // matches the chest item's id as written.
        return entities(ItemEntity.class).stream().map(e -> ((ItemEntity) e).getItem())
                .filter(s -> !s.getItem().toString().matches(".*(head|troso|legs|driver)")).map(s -> s.getCount() + " " + s.getItem()).toList();
    }

    static int pools(String table) { return Data.LOOT_TABLES.get(ResourceLocation.parse(table)).pools().size(); }

    @Test
    void digAndFishingSpotTablesGetTheKrcPoolOnceAlsoAfterARestart() {
        // The dig and fishing tables gain exactly one pool, with 9 entries, while the test table
        // is left alone.
        assertEquals(2, pools("littlejoys:dig_spot/plains"));
        assertEquals(2, pools("littlejoys:fishing_spot/river"));
        assertEquals(1, pools("test:ambush"));
        assertEquals(9, Data.LOOT_TABLES.get(ResourceLocation.parse("littlejoys:dig_spot/plains")).pools().get(1).entries().size());
        // 300 rolls make it near certain that a card from the added pool shows up.
        assertTrue(run("loot littlejoys:dig_spot/plains 300").contains("kamenridercraft:decade_card"));
        run("restart");
        // A restart does not add the pool a second time.
        assertEquals(2, pools("littlejoys:dig_spot/plains"));
    }

    @Test
    void spawnRiderMobSpawnsListedMobsNearTheOriginOnTheChanceAtMostFive() {
        // With chance 0 the table yields only its diamonds and spawns no mob.
        assertEquals("loot test:quiet x5: {minecraft:diamond=5}", run("loot test:quiet 5"));
        assertTrue(entities(AnotherAgitoEntity.class).isEmpty());
        run("tp 10 64 10", "loot test:ambush");
        List<Entity> mobs = entities(AnotherAgitoEntity.class);
        // count is 3, but between 1 and 3 mobs may end up spawned.
        assertTrue(mobs.size() >= 1 && mobs.size() <= 3);
        // Mobs stay within the radius of 4 plus half a block of the looting position and at its
        // height.
        assertTrue(mobs.stream().allMatch(m -> Math.abs(m.getX() - 10) <= 4.5 && Math.abs(m.getZ() - 10) <= 4.5 && m.getY() == 64));
        assertEquals(mobs.size(), LittleJoysAddonMod.LINKED_MOBS.size());
        run("loot test:ambush 10");
        // Ten more rolls stop at 5 mobs in total, and tracking matches that cap.
        assertEquals(5, entities(AnotherAgitoEntity.class).size());
        assertEquals(5, LittleJoysAddonMod.LINKED_MOBS.size());
    }

    @Test
    void linkedMobsAreUntrackedOnDeathAndRemovedWithNoPlayerWithin64Blocks() {
        run("loot test:ambush 10");
        run("kill " + entities(AnotherAgitoEntity.class).get(0).getId());
        // A death removes the mob from tracking at once.
        assertEquals(4, LittleJoysAddonMod.LINKED_MOBS.size());
        run("tick 40");
        // With the player nearby, the 4 remaining mobs survive 40 ticks.
        assertEquals(4, entities(AnotherAgitoEntity.class).size());
        // Teleporting 70 blocks away leaves no player within 64 blocks, so the mobs are removed
        // and untracked.
        run("tp 70 64 0", "tick 20");
        assertTrue(entities(AnotherAgitoEntity.class).isEmpty());
        assertTrue(LittleJoysAddonMod.LINKED_MOBS.isEmpty());
    }

    @Test
    void aPlayerKilledByALinkedMobClearsThemAllAndALevelUnloadUntracks() {
        run("loot test:ambush 10");
        // Killing the player with a linked mob discards every linked mob.
        run("hurt 1000 by " + entities(AnotherAgitoEntity.class).get(0).getId());
        assertTrue(entities(AnotherAgitoEntity.class).isEmpty());
        assertTrue(LittleJoysAddonMod.LINKED_MOBS.isEmpty());
        run("restart", "loot test:ambush");
        assertFalse(LittleJoysAddonMod.LINKED_MOBS.isEmpty());
        // A restart unloads the level, which clears tracking.
        run("restart");
        assertTrue(LittleJoysAddonMod.LINKED_MOBS.isEmpty());
    }

    @Test
    void anotherAgitoIsInTheRiderMobClassCache() {
        // The cache must map the class to TRUE.
        assertEquals(Boolean.TRUE, KickService.RIDER_MOB_CLASS_CACHE.get(AnotherAgitoEntity.class));
    }

    @Test
    void aFullSetDropsOneToFourMaterialsOfItsHelmetRecipe() {
        run("spawn another_agito");
        run("kill " + entities(AnotherAgitoEntity.class).get(0).getId());
        List<String> mats = materials();
        // The Another Agito set drops sticks or diamonds, 1 to 4 items summed over the stacks.
        assertTrue(mats.stream().allMatch(m -> m.matches("\\d minecraft:(stick|diamond)")), mats.toString());
        int n = mats.stream().mapToInt(m -> m.charAt(0) - '0').sum();
        assertTrue(n >= 1 && n <= 4);
        for (Entity e : entities(ItemEntity.class)) e.discard();
        // A player in a full Kuuga set drops its own recipe materials, iron and diamond.
        run("wear head kuugahead", "wear chest kuugatroso", "wear legs kuugalegs", "hurt 1000");
        mats = materials();
        assertTrue(!mats.isEmpty() && mats.stream().allMatch(m -> m.matches("\\d minecraft:(iron_ingot|diamond)")), mats.toString());
    }

    @Test
    void anIncompleteSetDropsNoMaterials() {
        // A set with a mismatched legs piece drops nothing.
        run("wear head kuugahead", "wear chest kuugatroso", "wear legs agitolegs", "hurt 1000");
        assertEquals(List.of(), materials());
    }

    @Test
    void aKrcPieceThatMobChampionsReplacesIsPutBackAfterATickWhileTheSettingIsOn() throws Exception {
        // Ids are taken from each spawn's output.
        String agito = run("spawn another_agito").split(" ")[1], helmeted = run("spawn zombie").split(" ")[1], plain = run("spawn zombie").split(" ")[1];
        run("wear head kuugahead on " + helmeted);
        Path settings = dir.resolve("config/generic_henshin/settings.json");
        try {
            // Runs first with the setting on and then off, reloading the settings each time.
            for (boolean on : new boolean[] {true, false}) {
                Files.writeString(settings, "{\"mobChampionArmorProtectEnabled\": " + on + "}");
                HenshinConfig.loadSettings();
                run("tick 1", "champion " + agito + " head minecraft:diamond", "champion " + helmeted + " head minecraft:diamond",
                        "champion " + plain + " head minecraft:diamond", "tick 1");
                List<String> heads = List.of(agito, helmeted, plain).stream()
                        .map(id -> ((LivingEntity) g.entity(id)).getItemBySlot(EquipmentSlot.HEAD).getItem().toString()).toList();
                // With the setting on, the KRC heads are put back while the plain zombie keeps the
                // diamond; with it off, all three keep the diamond.
                assertEquals(on ? List.of("kamenridercraft:another_agitohead", "kamenridercraft:kuugahead", "minecraft:diamond")
                        : List.of("minecraft:diamond", "minecraft:diamond", "minecraft:diamond"), heads);
            }
        } finally {
            // Restores the setting to on for the tests that follow.
            Files.writeString(settings, "{\"mobChampionArmorProtectEnabled\": true}");
            HenshinConfig.loadSettings();
        }
    }
}
