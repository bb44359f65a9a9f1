/*
 * Starts a game per test with its own settings.json, then checks rider mob combat and skills
 * through Game's command output: mobhit lines that report "hit <bool>, health <n>", particle,
 * sound and geo anim lines, and the player's health. start is called from each test rather than
 * before each test, so the settings can differ per test, and each test closes the game itself;
 * riderMobClassNames needs no game. Numbers rely on another_agito's attack damage of 8 and the
 * player's health being reset to 20 between hits.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import standin.Game;

/** Rider mobs' gestures, combos, speed windows and rider skills. */
class RiderMobTest {
    @TempDir Path dir;
    Game g;

    /**
     * Must run before anything touches g. The settings file is written before Game.start so the
     * game reads it at startup.
     */
    void start(String settings) throws Exception {
        Path f = dir.resolve("config/generic_henshin/settings.json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, settings);
        g = Game.start(dir);
    }

    String run(String... actions) {
        StringBuilder sb = new StringBuilder();
        // Each command's output ends with a newline, which the regex at the gesture check needs
        // after the entity id.
        for (String a : actions) sb.append(String.join("\n", g.run(a))).append('\n');
        return sb.toString();
    }

    String spawn(String type) {
        List<String> out = g.run("spawn " + type);
        // The id is the second word of the last output line from spawn.
        return out.get(out.size() - 1).split(" ")[1];
    }

    /** A zombie in a full set of KRC armour: a rider mob by its armour, not a boss. */
    String armouredZombie() {
        String z = spawn("zombie");
        run("wear head kuugahead on " + z, "wear chest kuugatroso on " + z, "wear legs kuugalegs on " + z, "wear feet kuuga_driver on " + z);
        return z;
    }

    @Test
    void riderMobHitPlaysGestureAndImpactThrottledPerAttacker() throws Exception {
        start("{\"mobCombatEnabled\": true}");
        String a = spawn("another_agito"), b = spawn("another_agito"), zombie = spawn("zombie");
        String first = run("mobhit " + a);
        assertTrue(first.contains("particle minecraft:explosion at (0.50, 65.00, 0.50)"), first);
        assertTrue(first.contains("sound minecraft:entity.generic.explode at (0.5, 65.0, 0.5)"), first);
        // The gesture is one of kuuga_attack 1, 2, 3 or 7, and it is played on the attacker.
        assertTrue(first.matches("(?s).*geo anim kuuga_attack[1237] on " + a + "\n.*"), first);
        // The throttle is per attacker, so b's first hit still plays a gesture even though a's
        // throttle is running.
        assertTrue(run("mobhit " + b + " " + zombie).contains("geo anim kuuga_attack"));
        // An immediate second hit by a still lands but plays no gesture or explosion.
        String again = run("mobhit " + a);
        assertTrue(again.contains("hit true"), again);
        assertFalse(again.contains("geo anim") || again.contains("explosion"), again);
        g.player.setHealth(20);
        String plain = run("tick 20", "mobhit " + zombie);
        // A zombie hit takes 20 to 17 and, not being a rider mob, brings no gesture or impact.
        assertTrue(plain.contains("hit true, health 17.0"), plain);
        assertFalse(plain.contains("geo anim") || plain.contains("explosion"), plain);
        g.close();
    }

    @Test
    void heavyHitsDazeAfterEightMissesButNeverForABoss() throws Exception {
        // Heavy hits come every second hit, and both daze chances are 0, so only the pity counter
        // can daze.
        start("{\"mobCombatEnabled\": true, \"mobCombatHeavyEvery\": 2, \"mobCombatDazeChance\": 0.0, \"mobCombatBossDazeChance\": 0.0}");
        String boss = spawn("another_agito");
        for (int hit = 1; hit <= 20; hit++) {
            g.player.setHealth(20);
            run("mobhit " + boss, "tick 11");
        }
        assertFalse(g.player.hasEffect(GenericHenshinMod.DAZE), "a boss builds no pity");
        String z = armouredZombie();
        for (int hit = 1; hit <= 18; hit++) {
            g.player.setHealth(20);
            assertFalse(g.player.hasEffect(GenericHenshinMod.DAZE), "dazed before the pity at hit " + hit);
            String out = run("mobhit " + z, "tick 11");
            // Even hits are heavy (sparks). Hits 2 to 16 are eight heavy hits without a daze,
            // checked before each next hit, and hit 18, the ninth, dazes.
            assertEquals(hit % 2 == 0, out.contains("particle generic_henshin:sparks"), "hit " + hit + ":\n" + out);
        }
        assertTrue(g.player.hasEffect(GenericHenshinMod.DAZE));
        g.close();
    }

    @Test
    void speedingMobIgnoresInvulnerabilityUntilItsWindowEnds() throws Exception {
        start("{\"mobCombatEnabled\": true, \"mobCombatSpeedActiveTicks\": 90, \"mobCombatSpeedCooldownTicks\": 400}");
        String a = spawn("another_agito");
        // The first hit takes 20 to 12 (damage 8) and opens a speed window.
        assertTrue(run("mobhit " + a).contains("hit true, health 12.0"));
        assertTrue(MobCombatService.isSpeeding((Mob) g.entity(a)));
        // While speeding, a hit right after the first ignores invulnerability: 12 to 4.
        assertTrue(run("mobhit " + a).contains("hit true, health 4.0"));
        g.player.setHealth(20);
        // After 100 ticks the 90-tick window has ended.
        run("tick 100");
        assertFalse(MobCombatService.isSpeeding((Mob) g.entity(a)));
        assertTrue(run("mobhit " + a).contains("hit true, health 12.0"));
        // Right after a normal hit the player is still invulnerable, so health stays at 12, and
        // the 400-tick cooldown keeps a new window from opening.
        assertTrue(run("mobhit " + a).contains("hit false, health 12.0"), "cooling down: no new window");
        g.close();
    }

    @Test
    void riderMobPunchesThenKicksALowTargetAfterItsCooldown() throws Exception {
        start("{\"mobSkillsEnabled\": true, \"mobSkillCooldownTicks\": 300}");
        String a = spawn("another_agito 3");
        // Within 40 ticks the mob punches once for 6: 20 to 14.
        run("target " + a, "tick 40");
        assertEquals(14.0f, g.player.getHealth(), "punched: 6");
        Entity mob = g.entity(a);
        // The player drops to 8 and moves to 1.7 blocks from the mob. Through 250 more ticks the
        // 300-tick skill cooldown holds, and health stays at 8.
        run("hurt 6", String.format("tp %.2f 64 %.2f", mob.getX(), mob.getZ() - 1.7), "tick 250");
        assertEquals(8.0f, g.player.getHealth(), "skills cooling down");
        run("tick 80");
        // About 330 ticks after the punch the cooldown is over, and a 12-damage kick takes 8 to 0
        // or below.
        assertTrue(g.player.getHealth() <= 0, "kicked: 12");
        g.close();
    }

    @Test
    void riderSkillsOffWhenDisabled() throws Exception {
        start("{\"mobSkillsEnabled\": false}");
        String a = spawn("another_agito 3");
        run("target " + a, "tick 100");
        // With skills off, a targeting another_agito deals no damage at all in 100 ticks.
        assertEquals(20.0f, g.player.getHealth());
        g.close();
    }

    @Test
    void riderMobClassNames() {
        // The check goes by class simple name, with no entity needed.
        assertTrue(MobSkillService.isRiderMobClassName("AnotherAgitoEntity"));
        assertFalse(MobSkillService.isRiderMobClassName("Zombie"));
    }
}
