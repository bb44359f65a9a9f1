/*
 * Drives one shared Game through text commands to check Mighty Combat end to end: left- and
 * right-click combos, speed mode and its hunger drain, the jump smash, the first-punch and
 * first-hit hooks, the triple-sneak toggle, Daze on mobs and players, and player animation
 * packets. The settings file is written before the game starts, so chance-based outcomes are fixed
 * for every test. Before each test, reset logs the player out and in again and clears the world,
 * so each test starts with combat on and no combo. Most checks search the text lines that run
 * returns for exact substrings, such as anim, sound, particle or action bar lines.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.*;

import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.api.FirstPunchHook;
import com.example.generichenshin.client.ClientMightyCombat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.DazeControl;
import com.example.generichenshin.service.MightyCombatService;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Mighty Combat combos, speed mode, jump smash, hooks, the triple-sneak toggle, Daze and player animations. */
class MightyCombatTest {
    /**
     * Created once in boot and shared by every test, so each test depends on reset clearing
     * entities, equipment and timers rather than on a new game.
     */
    static Game g;

    /** Heavy hits always daze (Poison I), never roll magic damage; a punch costs 2 hunger once saturation is gone. */
    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        // The settings file goes under config/generic_henshin in the temporary directory, and it
        // is written before Game.start so the game runs with these values from the first test.
        Path cfg = Files.createDirectories(dir.resolve("config/generic_henshin"));
        // The 0.0 chances stop heavy-hit outcomes from varying between runs, and the 2.0 punch
        // cost is what the speed-mode test reads back as a food level of 18.
        Files.writeString(cfg.resolve("settings.json"),
                "{\"mightyCombatWeaknessChance\":1.0,\"mightyCombatHeavySlowChance\":0.0,\"mightyCombatHeavyMagicChance\":0.0,\"mightyCombatPunchHungerCost\":2.0}");
        g = Game.start(dir);
    }

    @AfterAll
    static void close() { g.close(); }

    /** A fresh login (combat on, no combo), an empty world, an undressed player; pending hits and re-hit immunity run out. */
    @BeforeEach
    void reset() {
        // A new login is what switches combat back on after the toggle test has turned it off, as
        // that test checks at its end.
        run("logout", "login");
        // Every entity except the player is discarded, so mobs from earlier tests never get in the
        // way; the player stays because g.player is reused.
        for (Entity e : g.server.overworld().getAllEntities()) if (e != g.player) e.discard();
        // Clearing every slot also removes the driver in the feet slot, so tests that need combat
        // must call armour again.
        for (EquipmentSlot s : EquipmentSlot.values()) g.player.setItemSlot(s, ItemStack.EMPTY);
        g.player.getInventory().clearContent();
        g.player.setHealth(20);
        // tp and look 0 0 put the player at the same spot facing +Z, which the spawn distances and
        // the launch checks along Z rely on; 45 ticks is more than the 40-tick re-hit immunity and
        // the 8-tick combo cooldown.
        run("tp 0.5 64 0.5", "look 0 0", "tick 45");
    }

    /**
     * Runs each command in turn and joins every output line with a newline, so one substring
     * search can cover several commands.
     */
    static String run(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) g.run(l).forEach(s -> b.append(s).append('\n'));
        return b.toString();
    }

    static void armour() {
        // Head, chest, legs and the driver in the feet slot make the full rider set that combat
        // asks for; the last tick lets the equipment change register before the first click.
        run("wear head kuugahead", "wear chest kuugatroso", "wear legs kuugalegs", "wear feet kuuga_driver", "tick");
    }

    static LivingEntity spawn(String type, double dist) {
        // The second space-separated word of the first spawn output line is the key passed to
        // g.entity; the cast assumes a living entity type.
        return (LivingEntity) g.entity(g.run("spawn " + type + " " + dist).get(0).split(" ")[1]);
    }

    static String attack(LivingEntity e) { return run("attack " + e.getId()); }

    /** Three sneak presses, gap ticks after each release. */
    static String sneaks(int gap) {
        // The 14 leading ticks let any earlier press fall out of the window, and each press is
        // held for one tick; the toggle test passes 1 as the gap to stay inside the 12-tick window
        // and 13 to fall outside it.
        return run("tick 14", "hold sneak", "tick", "release sneak", "tick " + gap, "hold sneak", "tick", "release sneak", "tick " + gap,
                "hold sneak", "tick", "release sneak", "tick 2");
    }

    /**
     * Dazes the player toward +Z with -1 as the third argument, the same call the mob tests make;
     * the result is read back through DazeControl.isDazed.
     */
    static void dazeMe() { DazeControl.apply(g.player, new Vec3(0, 0, 1), -1); }

    @Test
    void leftClickComboCancelsVanillaHitsThreeTicksLaterThenChainsAndAirAttack() {
        armour();
        LivingEntity z = spawn("zombie", 1.5);
        assertTrue(attack(z).contains("anim Dev generic_henshin:kuuga_layer play generic_henshin:kuuga_attack1"));
        // The combo hit is delayed: one tick after the click the zombie still has 20 health, and
        // the following tick brings the explosion sound and the damage.
        run("tick");
        assertEquals(20, z.getHealth(), "vanilla hit cancelled, combo hit still pending");
        assertTrue(run("tick").contains("sound minecraft:entity.generic.explode"));
        float dmg = 20 - z.getHealth();
        assertTrue(dmg >= 3 && dmg < 6, "base damage from mightyCombatBaseDamageMin..Max: " + dmg);
        // A swing inside the cooldown plays nothing, and once the cooldown is over the next swing
        // continues the chain with attack2 instead of starting again at attack1.
        assertFalse(run("swing", "tick 3").contains("play generic_henshin:kuuga_attack2"), "8-tick cooldown");
        assertTrue(run("tick 4", "swing").contains("play generic_henshin:kuuga_attack2"));
        // One tick after a jump the player is in the air, so the swing plays the air attack,
        // attack5, instead of the next ground step.
        assertTrue(run("tick 8", "jump 1", "tick", "swing").contains("play generic_henshin:kuuga_attack5"));
    }

    @Test
    void rightClickComboFromMonsterEmptyAndPlainBlockButNotInteractiveBlock() {
        armour();
        LivingEntity z = spawn("zombie", 1.5);
        // Right-clicking a monster starts with attack4 and at once gives the player Slowness
        // amplifier 2, that is level III.
        assertTrue(run("use entity " + z.getId()).contains("play generic_henshin:kuuga_attack4"));
        assertEquals(2, g.player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(run("tick 4").contains("generic.explode"), "5-tick hit delay");
        assertTrue(z.getHealth() < 20);
        // A use on empty air after the cooldown plays attack8, a different step than the start on
        // an entity.
        assertTrue(run("tick 11", "use").contains("play generic_henshin:kuuga_attack8"));
        // A use on a lever, an interactive block, plays no combo animation; the lever is removed
        // afterwards, and the plain block at 0 63 2 below it then starts the combo with attack6.
        assertFalse(run("tick 8", "setblock 0 64 2 lever", "use block 0 64 2", "tick 8", "setblock 0 64 2 air").contains("play generic"));
        assertTrue(run("use block 0 63 2").contains("play generic_henshin:kuuga_attack6"));
    }

    /** One click, on whatever, fired per hand and on both sides as the game does, sends one combat packet. */
    @Test
    void eachClickSendsOneCombatPacket() {
        armour();
        LivingEntity z = spawn("zombie", 1.5);
        for (String click : new String[] {"use", "use block 0 63 2", "use entity " + z.getId(), "swing block 0 63 2"}) {
            // The 20-tick wait lets the previous click's cooldown run out so every kind of click
            // can send its packet, and tracing is on only around the click so other traffic is not
            // counted.
            String out = run("tick 20", "trace on", click, "trace off");
            // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is
            // exactly the number of packet lines, including one at the very end of the output.
            assertEquals(1, out.split("C->S generic_henshin:mighty_combat", -1).length - 1, click + ":\n" + out);
        }
    }

    @Test
    void speedModeAfterThreeLandedHitsShortensCooldownsAndDrainsSaturationThenHunger() {
        armour();
        // Each of the three hits goes to a new zombie, so every hit lands on a living target.
        for (int i = 0; i < 3; i++) {
            attack(spawn("zombie", 1.5));
            run("tick 7");
        }
        assertEquals(4.0f, g.player.getFoodData().getSaturationLevel(), 0.01f, "third hit starts speed mode and pays 1.0");
        attack(spawn("zombie", 1.5));
        run("tick 4");
        assertTrue(attack(spawn("zombie", 1.5)).contains("play generic_henshin:kuuga_attack1"), "cooldown 8 / 1.5 = 5");
        run("tick 3");
        // Zeroing saturation moves speed mode to its hunger stage: the cooldown divisor goes from
        // 1.5 to 2, and the next punch is paid from the food level.
        g.player.getFoodData().setSaturation(0);
        assertTrue(attack(spawn("zombie", 1.5)).contains("play generic_henshin:kuuga_attack2"), "cooldown 8 / 2 = 4");
        run("tick 3");
        assertEquals(18, g.player.getFoodData().getFoodLevel(), "no saturation left: the punch hunger cost, 2 points");
        // After 100 idle ticks speed mode is over, so two swings 4 ticks apart fall inside the
        // normal 8-tick cooldown.
        assertFalse(run("tick 100", "swing", "tick 4", "swing").contains("play generic_henshin:kuuga_attack2"), "speed over: 8 ticks again");
    }

    @Test
    void jumpSmashRingAndLandingDustOnlyFromTwoBlocks() {
        armour();
        LivingEntity z = spawn("zombie", 1.5);
        // A 1-block jump is below the 2-block threshold, so the attack produces no level event
        // 2013.
        assertFalse(run("jump 1", "tick 3", "attack " + z.getId(), "tick 3").contains("level event 2013"));
        run("tick 10");
        z = spawn("zombie", 1.5);
        // A 3-block jump, with the attack 8 ticks later, is the case that plays attack5 and raises
        // level event 2013.
        String out = run("jump 3", "tick 8", "attack " + z.getId(), "tick 3");
        assertTrue(out.contains("play generic_henshin:kuuga_attack5") && out.contains("level event 2013"), out);
        // The landing dust shows up as block particles within the next 12 ticks, once the player
        // is back on the ground.
        assertTrue(run("tick 12").contains("particle minecraft:block"));
    }

    @Test
    void firstPunchAndFirstHitHooksFireOncePerComboStart() {
        List<String> calls = new ArrayList<>();
        FirstPunchHook punch = (p, heavy) -> calls.add("punch " + heavy);
        MightyCombatService.registerFirstPunchHook(punch);
        // The same hook instance is registered twice, yet the expected list holds one punch entry
        // per combo start, so duplicate registration has no effect.
        MightyCombatService.registerFirstPunchHook(punch);
        // A null hook and a hook that throws are registered as well; the expected calls show that
        // neither stops the other hooks from running.
        MightyCombatService.registerFirstPunchHook(null);
        MightyCombatService.registerFirstPunchHook((p, heavy) -> { throw new IllegalStateException("hook failure"); });
        CombatHitHook hit = p -> calls.add("hit");
        MightyCombatService.registerCombatHitHook(hit);
        armour();
        run("swing", "tick 4");
        assertEquals(List.of("punch false"), calls, "no target: no first hit");
        // Together with the 4 earlier ticks this makes 62, past the 60-tick combo timeout, so the
        // next attack counts as a new combo start.
        run("tick 58");
        attack(spawn("zombie", 1.5));
        // The 61 ticks end that combo too, so the right-click on a new zombie is a third start,
        // this time heavy, which the list records as punch true and then hit.
        run("tick 3", "tick 61");
        run("use entity " + spawn("zombie", 1.5).getId(), "tick 5");
        assertEquals(List.of("punch false", "punch false", "hit", "punch true", "hit"), calls);
    }

    @Test
    void tripleSneakTogglesCombatWithinTheWindowAndLoginResetsIt() {
        armour();
        // Three presses one tick apart switch combat off; the client-side flag from
        // ClientMightyCombat turns false as well.
        assertTrue(sneaks(1).contains("action bar: Mighty Combat off"));
        assertFalse(ClientMightyCombat.isCombatEnabledLocal());
        LivingEntity z = spawn("zombie", 1.5);
        assertFalse(attack(z).concat(run("tick 3")).contains("play generic"), "the client sends no combo, the server cancels nothing");
        // With combat off, the empty hand deals the vanilla 1 point, taking the zombie from 20 to
        // 19.
        assertEquals(19, z.getHealth(), "vanilla hit");
        assertFalse(sneaks(13).contains("Mighty Combat"), "presses more than 12 ticks apart");
        assertTrue(sneaks(1).contains("action bar: Mighty Combat on"));
        assertTrue(ClientMightyCombat.isCombatEnabledLocal());
        assertTrue(sneaks(1).contains("Mighty Combat off"));
        // Login switches combat back on, both in the client flag and in the server state for the
        // player, even though it was off before.
        run("logout", "login", "tick");
        assertTrue(ClientMightyCombat.isCombatEnabledLocal());
        assertTrue(MightyCombatService.isCombatEnabled(g.player));
        // An item in the off hand fails the empty-hands rule, so the toggle only shows the refusal
        // on the action bar and leaves combat on.
        g.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Game.item("dragon_rod")));
        MightyCombatService.toggleCombat(g.player);
        assertTrue(run("tick").contains("Mighty Combat needs a mask or full rider armour and empty hands"));
        assertTrue(MightyCombatService.isCombatEnabled(g.player));
    }

    @Test
    void heavyHitDazesMobLaunchedAwayLiesWithNoAiAndIsReleased() {
        armour();
        // Three swings at nothing, 8 ticks apart so each clears the cooldown, move the chain on so
        // that the next attack is the heavy hit with attack7.
        run("swing", "tick 8", "swing", "tick 8", "swing", "tick 8");
        LivingEntity z = spawn("zombie", 1.5);
        double z0 = z.getZ();
        assertTrue(attack(z).concat(run("tick 3")).contains("kuuga_attack7"));
        // Because the weakness chance is 1.0 in settings, the heavy hit always dazes, and Poison
        // comes with it.
        assertTrue(DazeControl.isDazed(z) && z.hasEffect(MobEffects.POISON));
        run("tick 2");
        // The player faces +Z and the zombie spawns in front of them, so being launched away means
        // a rising Z.
        assertTrue(z.getZ() > z0 + 2, "launched away from the player, not pulled back: " + z.getZ());
        run("tick 20");
        // Once lying, the mob has its AI switched off and carries Slowness amplifier 5.
        assertTrue(((Mob) z).isNoAi());
        assertEquals(5, z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        run("tick 80");
        assertFalse(((Mob) z).isNoAi() || DazeControl.isDazed(z));
    }

    @Test
    void mobDazeKeepsOwnNoAiAndSweepRestoresAfterRemovedEffect() {
        // One zombie has NoAI before it is dazed and the other does not, so the release can be
        // checked against each mob's own flag.
        Mob frozen = (Mob) spawn("zombie", 3), free = (Mob) spawn("zombie", 5);
        frozen.setNoAi(true);
        DazeControl.apply(frozen, new Vec3(0, 0, 1), -1);
        DazeControl.apply(free, new Vec3(0, 0, 1), -1);
        run("tick 30");
        assertTrue(free.isNoAi());
        // Removing the Daze effect by hand leaves the state in place until the sweep notices, and
        // 21 ticks are enough for that.
        free.removeEffect(GenericHenshinMod.DAZE);
        run("tick 21");
        assertFalse(free.isNoAi(), "the sweep ends a state whose effect is gone");
        run("tick 80");
        // The mob that already had NoAI keeps it after release, so release does not clear a flag
        // that was set before the daze.
        assertTrue(frozen.isNoAi() && !DazeControl.isDazed(frozen));
    }

    @Test
    void proneMobReHitFliesAgainAndOneLoadedProneGetsUp() {
        Mob z = (Mob) spawn("zombie", 3);
        DazeControl.apply(z, new Vec3(0, 0, 1), -1);
        run("tick 30");
        double z0 = z.getZ();
        assertTrue(z.isNoAi());
        // The second apply comes only 30 ticks after the first, inside the 40 ticks that keep a
        // player immune, yet the prone mob is launched again.
        DazeControl.apply(z, new Vec3(0, 0, 1), -1);
        run("tick 2");
        assertTrue(z.getZ() > z0 + 1, "a re-hit launches the prone mob: " + z.getZ());
        run("tick 30");
        assertTrue(z.isNoAi());
        // Saved prone (NoAI, effects and NeoForgeData), loaded again as a new entity.
        Mob loaded = (Mob) spawn("zombie", 3);
        loaded.setNoAi(true);
        // Merging the old mob's persistent data carries the daze data over; the Daze effect, for
        // 60 ticks at amplifier 1, is added separately as the saved effects.
        loaded.getPersistentData().merge(z.getPersistentData());
        loaded.addEffect(new net.minecraft.world.effect.MobEffectInstance(GenericHenshinMod.DAZE, 60, 1));
        // The original is removed as unloaded rather than killed, so only the new entity holds the
        // prone state during the 120 ticks.
        z.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        run("tick 120");
        assertFalse(loaded.isNoAi() || DazeControl.isDazed(loaded), "the loaded mob gets up");
    }

    @Test
    void playerDazeFlightLieSlowReleaseAndReHitImmunity() {
        dazeMe();
        run("tick 31");
        // Reset put the player at z 0.5 facing +Z, so the flight distance is the Z gained over
        // that value.
        double flown = g.player.getZ() - 0.5;
        assertTrue(flown >= 3.0 && flown <= 4.5, "steered flight of 3..4.5 blocks: " + flown);
        assertTrue(g.player.getAttributeValue(Attributes.MOVEMENT_SPEED) < 0.001, "lie modifier");
        assertEquals(3, g.player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        run("tick 80");
        assertFalse(DazeControl.isDazed(g.player));
        // After release the lie modifier is gone and movement speed is back to the player's base
        // of 0.1.
        assertEquals(0.1, g.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        dazeMe();
        // Right after release a new daze does nothing, and 41 ticks later it works again.
        assertFalse(DazeControl.isDazed(g.player), "40-tick re-hit immunity");
        run("tick 41");
        dazeMe();
        assertTrue(DazeControl.isDazed(g.player));
    }

    @Test
    void dazeImmunityNeedsTheEnchantmentOnADazeBeltAndBossesIgnoreHalf() {
        // Only head and feet are worn, and only the helmet carries daze_immunity, so the player is
        // still dazed.
        run("wear head kuugahead", "enchant head generic_henshin:daze_immunity", "wear feet kuuga_driver");
        dazeMe();
        assertTrue(DazeControl.isDazed(g.player), "helmet is not a daze belt");
        // Removing the effect and waiting 21 ticks lets the sweep end the state before the
        // enchanted driver is tried.
        g.player.removeEffect(GenericHenshinMod.DAZE);
        run("tick 21", "enchant feet generic_henshin:daze_immunity");
        dazeMe();
        assertFalse(DazeControl.isDazed(g.player));
        // Adding pigs to the c:bosses tag makes the spawned pig count as a boss for the daze roll.
        run("tag c:bosses minecraft:pig");
        LivingEntity boss = spawn("pig", 3);
        int dazed = 0;
        // Each of the 40 tries removes the effect first; the roll is random, so the count only has
        // to fall between 6 and 34 rather than hit an exact number.
        for (int i = 0; i < 40; i++) {
            boss.removeEffect(GenericHenshinMod.DAZE);
            DazeControl.apply(boss, new Vec3(0, 0, 1), -1);
            if (DazeControl.isDazed(boss)) dazed++;
        }
        assertTrue(dazed > 5 && dazed < 35, "about half: " + dazed);
    }

    @Test
    void animationPacketsPickTheLayerStopBothAndKeepPlayingWhileTimeIsPaused() {
        int id = g.player.getId();
        for (String name : new String[] {"faiz_henshin", "kuuga_attack2", "no_such"})
            PacketDistributor.sendToPlayer(g.player, new PlayerAnimationPacket(id, name));
        String out = run("tick");
        assertTrue(out.contains("anim Dev generic_henshin:transform_layer play generic_henshin:faiz_henshin"), out);
        assertTrue(out.contains("anim Dev generic_henshin:kuuga_layer play generic_henshin:kuuga_attack2"), out);
        assertTrue(out.contains("anim Dev generic_henshin:kuuga_layer missing generic_henshin:no_such"), out);
        PacketDistributor.sendToPlayer(g.player, new PlayerAnimationPacket(id, "tojima_punch"));
        // A single stop packet stops the animations on both layers, including tojima_punch, which
        // was started on transform_layer in the same tick.
        PacketDistributor.sendToPlayer(g.player, new StopPlayerAnimationPacket(id));
        out = run("tick");
        assertTrue(out.contains("transform_layer stop generic_henshin:tojima_punch")
                && out.contains("kuuga_layer stop generic_henshin:kuuga_attack2"), out);
        PacketDistributor.sendToPlayer(g.player, new PlayerAnimationPacket(id, "kuuga_attack1"));
        int ticks = g.player.tickCount;
        // During the time pause the player's tickCount rises only for the first tick, yet the
        // client animation still reaches its end within the 12 paused ticks.
        out = run("tick", "timepause 30 " + spawn("zombie", 5).getId(), "tick 12");
        assertEquals(ticks + 1, g.player.tickCount, "player frozen");
        assertTrue(out.contains("kuuga_layer end generic_henshin:kuuga_attack1"), out);
    }

    @Test
    void dazedPlayerAttackGateMixinIsListedAndItsTargetsExist() throws Exception {
        // Reads the mixin config from the classpath; its package is checked so that the class
        // names below resolve under it.
        var json = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/generic_henshin.mixins.json"))).getAsJsonObject();
        assertEquals("com.example.generichenshin.mixin", json.get("package").getAsString());
        // The server and client lists are joined as JSON text, so one search for a quoted name
        // finds a mixin in either list.
        String listed = json.get("mixins").toString() + json.get("client");
        for (String m : new String[] {"PlayerAttackGateMixin", "KuugaKrcKickMixin", "AbilityHudOverlayV3Mixin", "TojimaHudMixin"}) {
            assertTrue(listed.contains("\"" + m + "\""), m);
            // Class.forName throws if a listed mixin class is absent, which fails the test.
            Class.forName("com.example.generichenshin.mixin." + m);
        }
        assertTrue(new String(getClass().getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes())
                .contains("config = \"generic_henshin.mixins.json\""));
        // getMethod throws NoSuchMethodException when a target signature changes, so these lines
        // fail if Player.attack, genericRiderKick, shouldShowIcons or render no longer exist with
        // these parameters.
        Player.class.getMethod("attack", Entity.class);
        com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks.class.getMethod("genericRiderKick", LivingEntity.class);
        var hud = com.kelco.kamenridercraft.client.gui.overlays.AbilityHudOverlay.class;
        hud.getMethod("shouldShowIcons", Player.class);
        hud.getMethod("render", net.minecraft.client.gui.GuiGraphics.class, net.minecraft.client.DeltaTracker.class);
        dazeMe();
        assertTrue(DazeControl.isDazed(g.player), "the gate cancels Player.attack");
        run("tick 120");
        assertFalse(DazeControl.isDazed(g.player));
    }
}
