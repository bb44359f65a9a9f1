/*
 * One Game is shared by all tests, and before each test reset waits out skill cooldowns and clears
 * the world and the player's equipment. Tests transform with a driver, hold a rider weapon, and
 * use swing, attack and use to fire slashes and stabs. They read sounds, particles, damage, the
 * ability meter and effects from the output and from entity state. The explode-mark tests register
 * the caster in ExplodeCasterRegistry and match the explosion line for radius, position and count,
 * checking that the caster stays at full health.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.*;

import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.kelco.kamenridercraft.world.attribute.KRCAttributes;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Faiz/Blade slashes and stabs, Decade card skills, Agito slash, the explode mark and the delayed explosion. */
class RiderWeaponSkillsTest {
    static Game g;

    @BeforeAll
    static void boot(@TempDir Path dir) { g = Game.start(dir); }

    @AfterAll
    static void close() { g.close(); }

    /** Skill cooldowns (600 t), the punch passive and combos run out; the world is emptied and the player undressed. */
    @BeforeEach
    void reset() {
        // 601 is one more than the 600-tick skill cooldown, so a skill used on the previous test's
        // last tick is ready again.
        g.tick(601);
        for (Entity e : g.server.overworld().getAllEntities()) if (e != g.player) e.discard();
        for (EquipmentSlot s : EquipmentSlot.values()) g.player.setItemSlot(s, ItemStack.EMPTY);
        g.player.getInventory().clearContent();
        g.player.setHealth(20);
        run("tp 0.5 64 0.5", "look 0 0", "tick 1");
    }

    static String run(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) g.run(l).forEach(s -> b.append(s).append('\n'));
        return b.toString();
    }

    static void transform(String rider) {
        // After the 100-tick transform the meter base is set to 300, so every cost check starts
        // from the same value.
        run("wear feet " + rider + "_driver", "key transform", "tick 100");
        meter(300);
    }

    static void hold(String item) {
        // null means an empty main hand; the tick afterwards lets the game register the change
        // before the next click.
        g.player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(Game.item(item)));
        g.tick();
    }

    static double meter(double set) {
        var m = g.player.getAttribute(KRCAttributes.ABILITY_METER);
        // A negative argument only reads, so meter(-1) returns the base and meter(300) sets and
        // returns it; the base leaves transient modifiers out, which the Blade test reads through
        // getValue instead.
        if (set >= 0) m.setBaseValue(set);
        return m.getBaseValue();
    }

    static LivingEntity spawn(double dist) {
        String[] w = g.run("spawn zombie " + dist).get(0).split(" ");
        return (LivingEntity) g.entity(w[1]);
    }

    /** Empty-handed: the punch key unlocks the punch passive; a combo from before times out (60 t). */
    static void unlockPunch() {
        hold(null);
        // The meter is refilled to 300 afterwards, so a stab's cost reads as 300 dropping to 225.
        run("key punch", "tick 61");
        meter(300);
    }

    /** The first combo hit on the mob (it lands 3 t after the click): the stab. */
    static String stab(LivingEntity first) { return run("attack " + first.getId(), "tick 2"); }

    /**
     * Counts matching output lines, so two matches on one line count once.
     */
    static long count(String out, String what) { return out.lines().filter(l -> l.contains(what)).count(); }

    @Test
    void faizSlashSpendsCooldownAndEnergyAndHitsEachMobOnce() {
        transform("faiz");
        hold("faiz_edge");
        LivingEntity near = spawn(3), far = spawn(5);
        // The attack on the near mob fires the slash, and its wave also reaches the mob 5 blocks
        // out.
        String out = run("attack " + near.getId(), "tick 8");
        assertEquals(1, count(out, "sound generic_henshin:exceed_charge"), out);
        assertTrue(out.contains("particle generic_henshin:faiz_slash_top"), out);
        assertNotNull(EntityRenderers.PROVIDERS.get(GenericHenshinMod.FAIZ_SLASH_WAVE.get()), "the client draws the wave");
        // 300 minus the slash cost of 75 leaves 225.
        assertEquals(225, meter(-1));
        assertEquals(5, far.getHealth(), "faizSlashMagicDamage 15, once");
        // Cooling down: neither a hit nor a swing fires, nothing is spent.
        out = run("swing", "tick 1", "attack " + far.getId());
        assertFalse(out.contains("exceed_charge"), out);
        assertEquals(225, meter(-1));
        g.tick(600);
        // After the cooldown, a meter of 74 is one short of the 75 cost, so the swing fires
        // nothing and spends nothing; at 300 it fires again and takes 75.
        meter(74);
        assertFalse(run("swing", "tick 1").contains("exceed_charge"));
        assertEquals(74, meter(-1));
        meter(300);
        assertTrue(run("swing", "tick 1").contains("exceed_charge"));
        assertEquals(225, meter(-1));
    }

    @Test
    void faizStabSlowsAfter4TicksDamagesAfter12MoreAndMarksUnderAThird() {
        transform("faiz");
        unlockPunch();
        LivingEntity a = spawn(2), b = spawn(4.5);
        String out = stab(a);
        assertTrue(out.contains("sound generic_henshin:exceed_charge"), out);
        assertEquals(225, meter(-1));
        // Health is raised after the click but before the damage lands; with a max health of 100,
        // a third is 33.3.
        for (LivingEntity e : List.of(a, b)) e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        a.setHealth(100);
        b.setHealth(40);
        run("tick 3");
        assertFalse(a.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        out = run("tick 1");
        assertTrue(out.contains("particle generic_henshin:gh_pixel"), "the Faiz symbol");
        // Both the target and the mob 4.5 blocks out get Slowness amplifier 2 on the same tick
        // that the Faiz symbol appears.
        for (LivingEntity e : List.of(a, b)) assertEquals(2, e.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        run("tick 11");
        assertEquals(100, a.getHealth());
        run("tick 1");
        float dmg = 100 - a.getHealth();
        assertTrue(dmg >= 10 && dmg <= 17, "" + dmg);
        // Both mobs take the same 10 to 17, so b drops from 40 to between 23 and 30, below 33.3,
        // and is marked, while a stays between 83 and 90.
        assertEquals(dmg, 40 - b.getHealth());
        assertNull(a.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK), "above a third");
        MobEffectInstance mark = b.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK);
        assertEquals(40, mark.getDuration());
        assertEquals(3, mark.getAmplifier());
        // The registry maps the marked mob's UUID to the player as caster.
        assertEquals(g.player.getUUID(), ExplodeCasterRegistry.get(b.getUUID()));
    }

    @Test
    void bladeSlashAndStabWithGoldSparksForTheHighTier() {
        transform("blade");
        hold("blayrouzer");
        LivingEntity z = spawn(5);
        var m = g.player.getAttribute(KRCAttributes.ABILITY_METER);
        var bonus = new AttributeModifier(ResourceLocation.parse("test:bonus"), 50, AttributeModifier.Operation.ADD_VALUE);
        m.addTransientModifier(bonus);
        String out = run("swing", "tick 8");
        // The cost is taken from the base, 300 to 225, while the +50 stays on top.
        assertEquals(275, m.getValue(), "350 shown less the cost 75");
        m.removeModifier(bonus);
        assertTrue(out.contains("sound generic_henshin:blade_card_loading"), out);
        assertEquals(5, z.getHealth(), "tier 0 wave: 15");
        unlockPunch();
        out = stab(spawn(2));
        assertTrue(out.contains("electric_spark_particles") && !out.contains("gold_spark"), out);
        assertEquals(225, meter(-1));
        hold("fusion_eagle");
        // Using fusion_eagle moves the form up to the high tier; the 601 ticks clear the cooldown
        // left by the earlier slash and stab.
        run("use", "tick 601");
        hold("kingrouzer");
        z = spawn(5);
        run("swing", "tick 8");
        // A tier 1 wave does 20, which kills a zombie at 20 health.
        assertEquals(0, z.getHealth(), "tier 1 wave: 20");
        unlockPunch();
        out = stab(spawn(2));
        assertTrue(out.contains("gold_spark_particles") && !out.contains("electric_spark"), out);
    }

    @Test
    void decadeGetsTheSkillsOfTheCardInSlotOne() {
        transform("decade");
        hold("faiz_edge");
        // With no card in slot one, the Decade form has no weapon skills.
        assertFalse(run("swing", "tick 1").contains("exceed_charge"), "no card");
        hold("faiz_card");
        // Using a card item puts it in slot one, after which the Faiz slash and stab work as they
        // do for Faiz.
        run("use", "tick 1");
        hold("faiz_edge");
        String out = run("swing", "tick 1");
        assertTrue(out.contains("exceed_charge") && out.contains("faiz_slash_bot"), out);
        unlockPunch();
        LivingEntity z = spawn(2);
        assertTrue(stab(z).contains("exceed_charge"));
        run("tick 4");
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        hold("blade_king_card");
        run("use", "tick 1");
        hold("kingrouzer");
        assertTrue(run("swing", "tick 1").contains("blade_card_loading"));
        unlockPunch();
        assertTrue(stab(spawn(2)).contains("gold_spark_particles"));
    }

    @Test
    void agitoSlashOnAnEmptySwing() {
        transform("agito");
        hold("storm_halberd");
        LivingEntity z = spawn(3);
        // An empty swing fires the slash, which kills the zombie at 3 blocks and takes 75 from the
        // meter.
        String out = run("swing", "tick 4");
        assertTrue(out.contains("sound minecraft:entity.player.attack.sweep"), out);
        assertEquals(0, z.getHealth());
        assertEquals(225, meter(-1));
        hold("flame_saber");
        // Changing weapon does not reset the skill cooldown.
        assertFalse(run("swing", "tick 1").contains("sweep"), "cooling down");
    }

    @Test
    void markedMobsExplodeOnceAtTheEndOrAfterDeathSparingTheCaster() {
        // Alive to the end: the mark explodes at +2 Y, kills the mob and does not go off again.
        LivingEntity z = spawn(3);
        // The caster is registered by hand because no stab has set it.
        ExplodeCasterRegistry.put(z.getUUID(), g.player.getUUID());
        String out = run("effect generic_henshin:faiz_explode_mark 10 3 on " + z.getId(), "tick 30");
        // The mob stands 3 blocks ahead at z 3.5 on y 64, so the expected blast line is 2 above it
        // at y 66.
        assertEquals(1, count(out, "explosion r=3.0 at (0.5, 66.0, 3.5) blocks=kept"), out);
        assertEquals(1, count(out, "explosion"), out);
        assertEquals(0, z.getHealth());
        assertEquals(20, g.player.getHealth(), "the registered caster");
        // Dying with KRC EXPLODE: the blast comes when the effect would have ended, at the death place.
        z = spawn(3);
        LivingEntity by = spawn(4);
        ExplodeCasterRegistry.put(z.getUUID(), g.player.getUUID());
        run("effect kamenridercraft:explode 30 2 on " + z.getId());
        // 100 damage kills the mob at once, yet the blast waits until the 30-tick effect would
        // have ended and happens at the death spot on the 31st tick.
        z.hurt(z.damageSources().generic(), 100);
        assertFalse(run("tick 30").contains("explosion"));
        out = run("tick 1");
        assertTrue(out.contains("explosion r=2.0 at (0.5, 66.0, 3.5) blocks=kept"), out);
        // A bystander 4 blocks out is hurt, while the registered caster is not.
        assertTrue(by.getHealth() < 20);
        assertEquals(20, g.player.getHealth());
        // Killed by a stab: the mark comes after death and still explodes after its delay.
        transform("faiz");
        unlockPunch();
        z = spawn(2);
        stab(z);
        // At 5 health the stab's damage of at least 10 kills the mob, and the mark is placed after
        // death.
        z.setHealth(5);
        run("tick 16");
        assertEquals(0, z.getHealth());
        // The expected position is built from the dead mob's coordinates, 2 above where it died.
        String at = String.format("explosion r=3.0 at (%.1f, %.1f, %.1f) blocks=kept", z.getX(), z.getY() + 2, z.getZ());
        // Nothing goes off in the 39 ticks that follow, and exactly one blast comes in the 3 after
        // that.
        assertFalse(run("tick 39").contains("explosion"));
        out = run("tick 3");
        assertEquals(1, count(out, at), out);
        assertEquals(20, g.player.getHealth());
    }
}
