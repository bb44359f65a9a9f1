/*
 * JUnit tests that drive the mod through Game. Each test writes a settings file, starts Game in a
 * temporary directory, issues text commands, and checks the output lines, equipment slots,
 * inventory counts, effects and attributes. start (or config) must run before run, spawn or the
 * slot helpers. After each test, end posts a death event and closes the game.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.mixin.AbilityHudOverlayV3Mixin;
import com.example.generichenshin.mixin.TojimaHudMixin;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.PenaltyService;
import com.kelco.kamenridercraft.client.gui.overlays.AbilityHudOverlay;
import com.google.gson.JsonParser;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import standin.Game;
import standin.Recorder;

/** Defeat penalties, transform lines, the Tojima mask, its skills, Knight Soul, storm and HUD mixins. */
class DefeatPenaltyAndMaskTest {
    /**
     * Default settings that each test merges its own overrides into. They turn penalties on, make
     * creative players immune, set line chances to 100 and turn transform lines off. Tests flip
     * single keys instead of restating the whole file.
     */
    static final String BASE = "\"penaltyEnabled\":true,\"creativeImmune\":true,\"maskPenaltyEnabled\":true,\"penaltyCooldownSeconds\":60,"
            + "\"penaltyEquipLockSeconds\":20,\"penaltyResetHealth\":6,\"explosionPower\":2,\"knockbackStrength\":2,\"penaltyLinesEnabled\":true,"
            + "\"penaltyLineChance\":100,\"transformLinesEnabled\":false,\"transformLineChance\":100,\"lineDisplayRedelayTicks\":40,"
            + "\"maskIchigoAnimationEnabled\":true,\"maskV3AnimationEnabled\":true";
    /**
     * JUnit supplies a fresh temporary directory per test, so settings and world files never carry
     * over between tests.
     */
    @TempDir Path dir;
    Game g;

    /**
     * The settings file is written before Game.start so the game starts with it. Loading again
     * afterwards makes sure the values in force are the ones just written.
     */
    void start(String settings) throws Exception {
        config(settings);
        g = Game.start(dir);
        HenshinConfig.loadSettings();
    }

    void config(String settings) throws Exception {
        Path f = dir.resolve("config/generic_henshin/settings.json");
        Files.createDirectories(f.getParent());
        var o = JsonParser.parseString("{" + BASE + "}").getAsJsonObject();
        // Override keys replace BASE keys of the same name. For example, "\"explosionPower\":4"
        // replaces 2 while every other default stays. An empty string parses to {} and leaves BASE
        // unchanged.
        JsonParser.parseString("{" + settings + "}").getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        Files.writeString(f, o.toString());
        // Loading immediately lets a test change settings mid-run without restarting, as
        // creativeImmuneSkipsPenalty does.
        HenshinConfig.loadSettings();
    }

    @AfterEach
    void end() {
        // Delivers a death event for the player to the mod's handlers before closing, and is
        // skipped when there is no player.
        if (g.player != null) NeoForge.EVENT_BUS.post(new LivingDeathEvent(g.player, g.player.damageSources().generic()));
        g.close();
    }

    /**
     * One action can return several lines. Joining everything with newlines lets assertions search
     * the whole transcript at once.
     */
    String run(String... actions) {
        List<String> out = new ArrayList<>();
        for (String a : actions) out.addAll(g.run(a));
        return String.join("\n", out);
    }

    /**
     * Takes the second space-separated word of the spawn output as the numeric entity id. That id
     * is then used in "hurt ... by" and g.entity.
     */
    int spawn(double dist) { return Integer.parseInt(run("spawn zombie " + dist).split(" ")[1]); }

    /**
     * Returns only the registry path, such as "bladehead", or "air" for an empty slot.
     */
    String slot(EquipmentSlot s) { return BuiltInRegistries.ITEM.getKey(g.player.getItemBySlot(s).getItem()).getPath(); }

    /**
     * Sums stack sizes over every slot the inventory container exposes.
     */
    int count(String id) {
        int n = 0;
        for (int i = 0; i < g.player.getInventory().getContainerSize(); i++) {
            if (g.player.getInventory().getItem(i).getItem() == Game.item(id)) n += g.player.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Counts the lines that contain part, such as action-bar messages or particle lines.
     */
    long lines(String out, String part) { return out.lines().filter(l -> l.contains(part)).count(); }

    /**
     * Wears the rider's driver on the feet, presses transform, and waits 100 ticks.
     */
    String transformed(String rider) { return run("wear feet " + rider + "_driver", "key transform", "tick 100"); }

    @Test
    void riderDefeatPenaltyStoresArmourAndLocksEquip() throws Exception {
        start("\"explosionPower\":4");
        transformed("blade");
        int z = spawn(2);
        // A 25-damage mob hit on a transformed rider counts as a defeat. The player's health is
        // reset to penaltyResetHealth (6) and an explosion of radius 4 is reported at the player's
        // position.
        String hit = run("hurt 25 by " + z);
        // a strong blast spares the player it is centred on (its source), not the mob beside it
        assertTrue(hit.contains("explosion r=4.0 at (0.5, 64.5, 0.5) blocks=kept") && hit.contains("health 6.0"), hit);
        // The zombie two blocks away is caught by the blast.
        assertTrue(((LivingEntity) g.entity(String.valueOf(z))).getHealth() < 20);
        assertEquals(1, lines(hit, "action bar: "), hit);
        // The knockback drives the player along negative z faster than one block per tick.
        assertTrue(g.player.getDeltaMovement().z < -1);
        String st = run("status");
        // An effect may be registered by vanilla or by this mod, so both namespaces are accepted.
        for (String e : new String[] {"penalty_cooldown x1, 400t", "resistance x5, 100t", "absorption x2, 100t", "fire_resistance x1, 100t", "slowness x1, 1200t"}) {
            assertTrue(st.contains("effect minecraft:" + e) || st.contains("effect generic_henshin:" + e), st);
        }
        assertEquals("air", slot(EquipmentSlot.HEAD));
        assertTrue(st.contains("GH_Storage_Cycle_Flag"), st);
        // While the 20-second equip lock is active, transforming again or wearing the helmet does
        // not keep it on the head. The single bladehead stays in the inventory.
        run("key transform", "tick 60", "wear head bladehead", "tick 1");
        assertEquals("air", slot(EquipmentSlot.HEAD));
        assertEquals(1, count("bladehead"));
    }

    @Test
    void noSecondPenaltyWithinCooldown() throws Exception {
        // A lock of 0 lets the armour be re-equipped at once, so a second defeat can be tried
        // inside the 60-second cooldown.
        start("\"penaltyEquipLockSeconds\":0");
        transformed("blade");
        int z = spawn(2);
        assertTrue(run("hurt 100 by " + z).contains("health 6.0"));
        run("tick 100", "key transform", "tick 60");
        assertEquals("bladehead", slot(EquipmentSlot.HEAD));
        String hit = run("hurt 100 by " + z);
        // A second lethal hit during the cooldown leaves health at 0, with no explosion and no
        // reset.
        assertTrue(hit.contains("health 0.0") && !hit.contains("explosion"), hit);
    }

    @Test
    void playerHitIsNoDefeat() throws Exception {
        start("");
        transformed("ryuki");
        // Damage the player deals to itself is not treated as a defeat.
        String hit = run("hurt 100 by me");
        assertTrue(hit.contains("health 0.0") && !hit.contains("explosion"), hit);
    }

    @Test
    void creativeImmuneSkipsPenalty() throws Exception {
        start("");
        transformed("blade");
        run("gamemode creative");
        // Posts LivingDamageEvent.Post directly with health already at 0. This skips the damage
        // pipeline, so only the penalty handler's response is observed.
        var src = g.player.damageSources().mobAttack((LivingEntity) g.entity(String.valueOf(spawn(2))));
        g.player.setHealth(0);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(g.player, new DamageContainer(src, 100)));
        // Health stays at 0 while creative immunity is on. After the setting is turned off, the
        // same event resets health to 6.
        assertEquals(0, g.player.getHealth());
        config("\"creativeImmune\":false");
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(g.player, new DamageContainer(src, 100)));
        assertEquals(6, g.player.getHealth());
    }

    @ParameterizedTest
    @ValueSource(strings = {"kuuga", "amazon_alpha"})
    void firstDefeatLocksArmourOn(String rider) throws Exception {
        start("");
        transformed(rider);
        assertTrue(run("hurt 100 by " + spawn(2)).contains("health 6.0"));
        // These riders keep their helmet on after defeat. Their cooldown is 1200 ticks, which is
        // 60 seconds × 20.
        assertEquals(rider + "head", slot(EquipmentSlot.HEAD));
        assertTrue(run("status").contains("penalty_cooldown x1, 1200t"));
        // Clearing the head and handing over a copy does not stick: after one tick the rider head
        // is back and the player is equip-locked.
        run("wear head", "give " + rider + "head", "tick 1");
        assertEquals(rider + "head", slot(EquipmentSlot.HEAD));
        assertTrue(PenaltyService.isEquipLocked(g.player));
        // another helmet put on with a full bag is dropped, not lost
        run("wear head ryukihead", "give " + rider + "head");
        // The swords fill the bag, so the displaced ryukihead has nowhere to go and must appear as
        // one item entity nearby.
        for (int i = 0; i < 36; i++) run("give minecraft:iron_sword");
        run("tick 1");
        assertEquals(rider + "head", slot(EquipmentSlot.HEAD));
        assertEquals(1, g.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                g.player.getBoundingBox().inflate(8), e -> e.getItem().is(Game.item("ryukihead"))).size());
    }

    @Test
    void maskPenaltyTakesMaskOffAndLocksIt() throws Exception {
        start("");
        // The mask needs 30 ticks to go on. The chest piece is added so the penalty can be shown
        // removing both items.
        run("give v3_mask", "key transform", "tick 30", "wear chest ichigotroso");
        assertTrue(run("hurt 100 by " + spawn(2)).contains("health 6.0"));
        assertEquals("air", slot(EquipmentSlot.HEAD));
        assertEquals("air", slot(EquipmentSlot.CHEST));
        assertEquals(1, count("v3_mask"));
        assertEquals(1, count("ichigotroso"));
        // While the mask is locked, transform reports the lock. A mask put on by command is moved
        // off the head on the next tick, which leaves two in the inventory.
        assertTrue(run("key transform", "tick 1").contains("action bar: The mask is locked after your defeat"));
        run("wear head v3_mask", "tick 1");
        assertEquals("air", slot(EquipmentSlot.HEAD));
        assertEquals(2, count("v3_mask"));
    }

    @Test
    void transformLineRepeatsForItsDisplayTime() throws Exception {
        start("\"transformLinesEnabled\":true");
        run("wear feet blade_driver", "key transform");
        List<Integer> at = new ArrayList<>();
        String line = null;
        for (int t = 0; t < 300; t++) {
            for (String l : g.run("tick")) if (l.startsWith("action bar: ")) {
                at.add(t);
                if (line == null) line = l;
                assertEquals(line, l);
            }
        }
        // Over 300 ticks the same line appears four times. First and last are 120 ± 1 ticks apart,
        // which is three repeats at the 40-tick redelay.
        assertEquals(4, at.size(), at.toString());
        assertEquals(120, at.get(3) - at.get(0), 1, at.toString());
    }

    @Test
    void transformLineChanceAndZeroInterval() throws Exception {
        start("\"transformLinesEnabled\":true,\"transformLineChance\":0");
        PenaltyService.maybePlayTransformLine(g.player);
        // Chance 0 shows nothing in 200 ticks. With a redelay of 0, the line shows on more than 50
        // of the next 100 ticks and then stops completely.
        assertEquals(0, lines(run("tick 200"), "action bar"));
        config("\"transformLinesEnabled\":true,\"lineDisplayRedelayTicks\":0");
        PenaltyService.maybePlayTransformLine(g.player);
        assertTrue(lines(run("tick 100"), "action bar") > 50);
        assertEquals(0, lines(run("tick 100"), "action bar"));
    }

    @Test
    void ichigoMaskTransformRingStormAndDetransform() throws Exception {
        start("");
        run("give ichigo_mask");
        String first = run("key transform");
        List<String> ticks = new ArrayList<>();
        int on = -1;
        for (int t = 0; t < 40; t++) {
            ticks.add(run("tick"));
            // on records the first tick the mask is on the head, and the checks below index ticks
            // relative to it.
            if (on < 0 && slot(EquipmentSlot.HEAD).equals("ichigo_mask")) on = t;
        }
        String all = first + String.join("\n", ticks);
        assertTrue(all.contains("sound generic_henshin:tojima_bs") && all.contains("play generic_henshin:tojima_henshin"), all);
        assertTrue(on > 0);
        // No sparks appear before the mask goes on. Five ticks later there are at least 100 white
        // sparks. Exactly 6 red sparks appear on the tick right after, and the video stops at on +
        // 19.
        assertEquals(0, lines(String.join("\n", ticks.subList(0, on)), "spark"));
        assertTrue(lines(ticks.get(on + 5), "white_spark") >= 100);
        assertTrue(ticks.get(on + 19).contains("stop generic_henshin:tojima_henshin"));
        assertEquals(6, lines(ticks.get(on + 1), "red_spark"));
        // Across the first 40 ticks plus 20 more, exactly 31 bone storm lines appear.
        assertEquals(31, lines(all + run("tick 20"), "bone storm"));
        // Pressing transform again takes the mask off and puts it in the main hand.
        String off = run("key transform", "tick 1");
        assertTrue(off.contains("action bar: Mask removed"));
        assertEquals("ichigo_mask", slot(EquipmentSlot.MAINHAND));
        assertEquals("air", slot(EquipmentSlot.HEAD));
    }

    @Test
    void v3MaskWithAnimationOffGoesOnAtOnce() throws Exception {
        start("\"maskV3AnimationEnabled\":false");
        String out = run("give v3_mask", "key transform", "tick 1");
        assertEquals("v3_mask", slot(EquipmentSlot.HEAD));
        out += run("tick 40");
        // With the animation off, no Tojima sound or video, spark or storm appears in the
        // following 40 ticks.
        assertFalse(out.contains("tojima") || out.contains("spark") || out.contains("storm"), out);
        assertTrue(g.player.hasEffect(GenericHenshinMod.KNIGHT_SOUL_V3));
    }

    @Test
    void tojimaPunchAndKickCostEnergyAndMarkWeakTargets() throws Exception {
        start("");
        run("give ichigo_mask", "key transform", "tick 30");
        LivingEntity z = (LivingEntity) g.entity(String.valueOf(spawn(6)));
        // Survives any roll (5..15) and still falls under a third: a killed mob's mark goes to DelayedExplodeOnDeath.
        z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(60);
        z.setHealth(20);
        String punch = run("key punch", "tick 25");
        for (String a : new String[] {"tojima_rider_floor_jump", "tojima_flip", "tojima_punch", "tojima_punch_loop"}) assertTrue(punch.contains("play generic_henshin:" + a), a);
        assertTrue(z.getHealth() < 20 && z.hasEffect(EffectCore.EXPLODE));
        assertEquals(g.player.getUUID(), ExplodeCasterRegistry.get(z.getUUID()));
        // Teleporting 30 blocks away keeps the punch from reaching anything, yet the key still
        // reports the cooldown.
        assertTrue(run("tp 0.5 64 -30", "key punch", "tick 5").contains("action bar: Rider technique on cooldown"));
        assertTrue(run("attr kamenridercraft:ability_meter").contains(" 200.00"));
        var meter = g.player.getAttribute(com.kelco.kamenridercraft.world.attribute.KRCAttributes.ABILITY_METER);
        // A transient +50 modifier raises the shown 200 to 250, which lets the 150-cost kick run.
        // Removing the modifier afterwards shows 50, which is too little for a punch.
        var bonus = new net.minecraft.world.entity.ai.attributes.AttributeModifier(net.minecraft.resources.ResourceLocation.parse("test:bonus"),
                50, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        meter.addTransientModifier(bonus);
        String kick = run("tick 80", "key kick", "tick 100");
        assertTrue(kick.contains("play generic_henshin:tojima_kick") && kick.contains("play generic_henshin:tojima_land"), kick);
        assertEquals(100, meter.getValue(), "250 shown less the kick's 150");
        meter.removeModifier(bonus);
        assertTrue(run("attr kamenridercraft:ability_meter").contains(" 50.00"));
        assertTrue(run("key punch", "tick 1").contains("action bar: Not enough energy for the rider technique"));
        meter.addTransientModifier(bonus);
        // With the bonus back, a melee hit adds 6.5: 50 + 50 + 6.5 = 106.5, or 56.50 once the
        // bonus is removed.
        run("attack " + spawn(1), "tick 2");
        assertEquals(106.5, meter.getValue(), "50 + 50 shown, plus the hit's 6.5");
        meter.removeModifier(bonus);
        assertTrue(run("attr kamenridercraft:ability_meter").contains(" 56.50"));
    }

    @Test
    void knightSoulGrowsWithMissingHealthMaskOnly() throws Exception {
        start("");
        run("give ichigo_mask", "key transform", "tick 30");
        assertTrue(g.player.hasEffect(GenericHenshinMod.KNIGHT_SOUL));
        assertTrue(run("attr minecraft:generic.attack_damage").contains(" 1.00"));
        // Taking 13 damage from 20 health raises attack damage from 1 to 7, while the base stays
        // at 1.
        assertTrue(run("hurt 13", "tick 1", "attr minecraft:generic.attack_damage").contains(" 7.00 (base 1.00)"));
        // Wearing a driver on the feet returns attack damage to its base and removes Knight Soul,
        // so the bonus applies to the mask alone.
        assertTrue(run("wear feet ichigo_driver", "tick 1", "attr minecraft:generic.attack_damage").contains(" 1.00 (base"));
        assertFalse(g.player.hasEffect(GenericHenshinMod.KNIGHT_SOUL));
    }

    /** The stand-in applies no mixins: their targets are checked and their handlers called as Mixin would. */
    @Test
    void hudMixinsTargetKrcOverlay() throws Exception {
        start("");
        // The mixin config must list both handler classes, and every reflected method must exist.
        // A missing signature throws NoSuchMethodException and fails the test.
        String json = new String(getClass().getResourceAsStream("/generic_henshin.mixins.json").readAllBytes());
        assertTrue(json.contains("\"TojimaHudMixin\"") && json.contains("\"AbilityHudOverlayV3Mixin\""));
        AbilityHudOverlay.class.getMethod("render", GuiGraphics.class, DeltaTracker.class);
        assertEquals(boolean.class, AbilityHudOverlay.class.getMethod("shouldShowIcons", Player.class).getReturnType());
        Method v3 = AbilityHudOverlayV3Mixin.class.getDeclaredMethod("gh$showV3Mask", Player.class, CallbackInfoReturnable.class);
        Method hud = TojimaHudMixin.class.getDeclaredMethod("gh$drawTojimaIcons", GuiGraphics.class, DeltaTracker.class, CallbackInfo.class);
        v3.setAccessible(true);
        hud.setAccessible(true);
        run("give v3_mask", "key transform", "tick 30", "gamemode creative", "tick 1");
        Player p = g.mc.player;
        assertFalse(AbilityHudOverlay.shouldShowIcons(p));
        // The callback starts from the overlay's own answer, FALSE, for this creative V3 wearer.
        // The handler overrides it to true.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldShowIcons", true, Boolean.FALSE);
        v3.invoke(null, p, cir);
        assertTrue(cir.getReturnValue());
        // Draining first discards earlier recordings, so only what the handler draws is checked.
        Recorder.drain();
        // An anonymous subclass supplies the instance that the non-static handler is invoked on.
        hud.invoke(new TojimaHudMixin() {}, new GuiGraphics(480, 270), DeltaTracker.ONE, new CallbackInfo("render", false));
        String drawn = String.join("\n", Recorder.drain());
        for (String t : new String[] {"mob_effect/punch", "mob_effect/rider_kick", "action_meter_background", "action_meter_progress"}) assertTrue(drawn.contains(t), drawn);
    }
}
