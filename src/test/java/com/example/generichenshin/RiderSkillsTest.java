/*
 * Starts a new Game in a JUnit temporary directory for each test, transforms the player with a
 * driver and form items, and checks the skills fired by the punch and kick keys through the
 * KrcCompat, TimeclockCompat and service read-outs. bulletTicks rewrites the settings file and
 * reloads HenshinConfig, so one test can shorten bullet time. The after-each step writes 140 back
 * and reloads it before closing the game, so a shorter value is not kept for later tests. The
 * Kuuga kick mixin is tested by calling its handler by reflection at the moment KRC's kick would
 * start.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.mixin.KuugaKrcKickMixin;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.ZioTimeStopService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import standin.Game;

/** Clock Up, Hyper Clock Up, Faiz Axel, Zi-O time stop, the rider kicks, login clean-up. */
class RiderSkillsTest {
    /**
     * A separate folder for each test; both rider and the mixin test start the game there, and
     * bulletTicks writes the settings file into it.
     */
    @TempDir Path dir;
    Game g;

    @AfterEach
    void end() throws Exception {
        bulletTicks(140);
        g.close();
    }

    void bulletTicks(int ticks) throws Exception {
        // The settings path sits under the game's temporary directory, and loadSettings is called
        // straight after writing, so the new duration applies without a restart.
        Path f = dir.resolve("config/generic_henshin/settings.json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "{\"kabutoBulletDurationTicks\":" + ticks + "}");
        HenshinConfig.loadSettings();
    }

    void rider(String belt, String... forms) {
        g = Game.start(dir);
        // The 100 ticks after the transform key let the henshin finish; each form item is then
        // given, left for one tick, and used from the hand.
        run("wear feet " + belt, "key transform", "tick 100");
        for (String f : forms) run("give " + f, "tick", "use");
    }

    String run(String... actions) {
        StringBuilder out = new StringBuilder();
        for (String a : actions) g.run(a).forEach(s -> out.append(s).append('\n'));
        return out.toString();
    }

    LivingEntity zombie(double dist) {
        // Here run returns joined text, so the split takes the second word of the first spawn line
        // as the entity key.
        return (LivingEntity) g.entity(run("spawn zombie " + dist).split(" ")[1]);
    }

    String form() { return KabutoBulletService.getCurrentFormRegName(g.player); }

    double meter() { return KrcCompat.getAbilityMeter(g.player); }

    /**
     * Output starting with "hurt true" means the 2 damage went through; while bullet time protects
     * the player it reads otherwise.
     */
    boolean hurt() { return run("hurt 2").startsWith("hurt true"); }

    @Test
    void clockUpStartsBulletTimeWithImmunityAndClearsTheCooldownNextTick() throws Exception {
        rider("kabuto_driver", "kabuto_masked_form");
        assertEquals("kamenridercraft:kabuto_rider_form", form());
        LivingEntity z = zombie(3);
        run("effect minecraft:slowness 200 0 on " + z.getId());
        var bonus = new net.minecraft.world.entity.ai.attributes.AttributeModifier(net.minecraft.resources.ResourceLocation.parse("test:bonus"),
                50, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        // A transient +50 on the ability meter makes the clock-up cost visible as an exact 50 drop
        // from the value read just before.
        g.player.getAttribute(com.kelco.kamenridercraft.world.attribute.KRCAttributes.ABILITY_METER).addTransientModifier(bonus);
        double before = meter();
        run("key punch", "tick");
        assertTrue(g.player.hasEffect(MobEffects.MOVEMENT_SPEED)); // KRC's clock_up ran
        assertEquals(before - 50, meter());
        // A time scale of 0.1 slows the world to a tenth, and the ability cooldown is cleared
        // right away.
        assertEquals(0.1f, TimeclockCompat.getTimeScale(g.player.level()));
        assertEquals(0, KrcCompat.getAbilityCooldown(g.player));
        int left = z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration();
        run("tick 20");
        // In 20 player ticks at scale 0.1 the zombie's Slowness should count down only about 2
        // ticks, so at most 2 is allowed.
        assertTrue(left - z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration() <= 2);
        assertFalse(hurt());
        run("key punch", "tick"); // already protected: swallowed
        assertEquals(before - 50, meter());
        // 1 + 20 + 1 + 120 = 142 ticks have passed, more than the 140 configured, so the
        // protection and the slowdown are over.
        run("tick 120");
        assertTrue(hurt());
        assertEquals(1f, TimeclockCompat.getTimeScale(g.player.level()));
    }

    @Test
    void maskedFormPunchesNormallyAndACooldownSwallowsTheClockUp() throws Exception {
        rider("kabuto_driver");
        // Bullet time is cut to 60 ticks for this test.
        bulletTicks(60);
        double before = meter();
        run("key punch", "tick");
        assertEquals("rider_punch", KrcCompat.getUsedAbility(g.player));
        assertEquals(before - 100, meter());
        // Right after the rider punch the ability cooldown is still running, so the masked form's
        // clock up spends nothing and time stays at scale 1.
        run("give kabuto_masked_form", "tick", "use", "key punch", "tick");
        assertEquals(before - 100, meter());
        assertEquals(1f, TimeclockCompat.getTimeScale(g.player.level()));
        // Once the cooldown has passed, clock up protects for the 60 configured ticks: the player
        // is still immune at 55 and can be hurt again by 65.
        run("tick 40", "key punch", "tick 55");
        assertFalse(hurt());
        run("tick 10");
        assertTrue(hurt());
    }

    @Test
    void hyperClockUpHoldsTheClockUpFormWithBuffsThenGoesBack() {
        rider("kabuto_driver", "hyper_zecter");
        run("key punch", "tick");
        assertEquals("kamenridercraft:hyper_zecter_clock_up", form());
        for (var e : List.of(MobEffects.DIG_SPEED, MobEffects.DAMAGE_BOOST, MobEffects.JUMP, KrcCompat.getGlideEffect())) {
            assertTrue(g.player.hasEffect(e), e.toString());
        }
        // The clock-up form outlasts 401 ticks and has reverted by 411.
        run("tick 400");
        assertEquals("kamenridercraft:hyper_zecter_clock_up", form());
        run("tick 10");
        assertEquals("kamenridercraft:hyper_zecter", form());
    }

    @Test
    void missingHyperClockUpItemLeavesTheBeltForm() {
        // The missing gatack clock-up item is checked first, so the test really takes the
        // missing-item path: bullet time starts while the belt form stays.
        assertFalse(BuiltInRegistries.ITEM.containsKey(net.minecraft.resources.ResourceLocation.parse("kamenridercraft:gatack_hyper_zecter_clock_up")));
        rider("gatack_driver", "gatack_hyper_zecter");
        run("key punch", "tick");
        assertEquals(0.1f, TimeclockCompat.getTimeScale(g.player.level()));
        assertEquals("kamenridercraft:gatack_hyper_zecter", form());
    }

    @Test
    void faizAxelStartsTenSecondsOfBulletTimeButNotOnLogin() {
        rider("faiz_driver", "faiz_axel");
        assertEquals(0.1f, TimeclockCompat.getTimeScale(g.player.level()));
        assertFalse(hurt());
        // Faiz Axel bullet time ends within 200 ticks, after which damage lands and the time scale
        // is 1 again.
        run("tick 200");
        assertTrue(hurt());
        assertEquals(1f, TimeclockCompat.getTimeScale(g.player.level()));
        // Logging in again keeps the axel form but does not start bullet time again.
        run("logout", "login", "tick 2");
        assertEquals("kamenridercraft:faiz_axel", form());
        assertEquals(1f, TimeclockCompat.getTimeScale(g.player.level()));
    }

    @Test
    void ziOTimeStopFreezesOthersShowsItsIconAndPutsItsCooldownOn() {
        rider("zi_o_driver");
        LivingEntity z = zombie(3);
        run("effect minecraft:slowness 200 0 on " + z.getId(), "tick");
        // hud runs in the same batch so that the time-stop icon's ridewatch texture appears in the
        // output.
        String out = run("key punch", "tick", "hud");
        assertTrue(g.player.hasEffect(ZioTimeStopService.COOLDOWN));
        assertTrue(out.contains("sound generic_henshin:time_stop "));
        assertTrue(out.contains("texture kamenridercraft:textures/item/zi_o_ridewatch.png"), out);
        int left = z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration();
        // While time is stopped the zombie's Slowness does not count down at all, and a second
        // press of the punch key plays no new time_stop sound.
        out = run("tick 50", "key punch", "tick 40");
        assertEquals(left, z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertFalse(out.contains("time_stop"));
        assertTrue(run("tick 10").contains("sound generic_henshin:time_stop_reverse"));
        assertTrue(z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration() < left);
        // The check uses the client-side player, g.mc.player.
        assertFalse(ZioTimeStopService.isTimeStopActive(g.mc.player));
    }

    @ParameterizedTest
    @ValueSource(strings = {"kuuga_driver", "decade_driver", "zi_o_driver", "amazon_alpha_driver"})
    void kickKeyKickHitsTheTargetInFront(String belt) {
        rider(belt);
        LivingEntity z = zombie(1.5);
        // Tracing records packets so that the Amazon shockwave packet can be looked for in the
        // joined output.
        String out = run("trace on", "hold key.sneak", "key kick", "tick 5");
        // Kuuga and Amazon lock the movement input during the kick
        assertEquals(!belt.startsWith("kuuga") && !belt.startsWith("amazon"), g.mc.player.input.shiftKeyDown, belt);
        out += run("tick 25", "release key.sneak", "trace off");
        assertTrue(z.getHealth() < 20, belt);
        assertEquals(belt.startsWith("amazon"), out.contains("S->C generic_henshin:amazon_shockwave"));
        run("tick 40"); // landed after the bounce: the kick's own flight deals no fall damage
        assertEquals(20, g.player.getHealth(), belt);
    }

    @Test
    void krcRiderKickBecomesTheKuugaKickWhereTheMixinApplies() throws Exception {
        // The handler is private, so it is fetched by reflection and made accessible; krcKick then
        // calls it statically with the player and a cancellable CallbackInfo.
        var handler = KuugaKrcKickMixin.class.getDeclaredMethod("gh$kuugaKickFromKrc", LivingEntity.class, CallbackInfo.class);
        handler.setAccessible(true);
        g = Game.start(dir);
        run("wear feet kuuga_driver");
        CallbackInfo ci = krcKick(handler);
        assertFalse(ci.isCancelled()); // not transformed: KRC's own kick runs
        run("key transform", "tick 100");
        LivingEntity z = zombie(1.5);
        ci = krcKick(handler);
        assertTrue(ci.isCancelled());
        // The taken-over kick clears the rider_kick value that krcKick set.
        assertEquals("", KrcCompat.getUsedAbility(g.player));
        run("tick 30");
        assertTrue(z.getHealth() <= 0);
    }

    /** What the mixin runs at the head of GenericRiderKicks.genericRiderKick after KRC set rider_kick. */
    CallbackInfo krcKick(java.lang.reflect.Method handler) throws Exception {
        KrcCompat.setUsedAbility(g.player, "rider_kick");
        // The second argument makes the CallbackInfo cancellable, which the isCancelled checks
        // depend on.
        CallbackInfo ci = new CallbackInfo("genericRiderKick", true);
        handler.invoke(null, g.player, ci);
        return ci;
    }

    @Test
    void loginResetsKrcAbilityStateAndRevertsAStuckClockUpForm() {
        rider("kabuto_driver", "hyper_zecter");
        // The kick key 2 ticks into the clock up puts an ability cooldown on, so login has both a
        // stuck form and a running cooldown to reset.
        run("key punch", "tick 2", "key kick", "tick");
        assertEquals("kamenridercraft:hyper_zecter_clock_up", form());
        assertTrue(KrcCompat.getAbilityCooldown(g.player) > 0);
        run("logout", "login");
        assertEquals("kamenridercraft:hyper_zecter", form());
        assertEquals(0, KrcCompat.getAbilityCooldown(g.player));
        assertEquals(0, KrcCompat.getAbilityTick(g.player));
        assertEquals("", KrcCompat.getUsedAbility(g.player));
    }
}
