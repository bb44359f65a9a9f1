package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.api.FirstPunchHook;
import com.example.generichenshin.client.ClientMightyCombat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.CombatModeSyncPacket;
import com.example.generichenshin.network.MightyCombatPacket;
import com.example.generichenshin.network.PlayerAnimationPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Kuuga-style combo attacks for empty-handed players wearing full armor or a mask.
 *
 * ── Server-side ──────────────────────────────────────────────────────
 * All cooldown / combo decisions and damage are computed on the server.
 * Base damage is the player's attack damage attribute, or a random
 * configured value when it is the vanilla 1.0.
 *
 * ── Combat enable/disable ────────────────────────────────────────────
 * Server keeps a per-player enabled flag, resets it on login/respawn/death,
 * and syncs the state to the client.
 *
 * ── Left-click combo ─────────────────────────────────────────────────
 *   kuuga_attack1 → attack2 → attack3 → attack7 (heavy) → reset
 *   Airborne: kuuga_attack5 (air multiplier), resets the combo.
 *
 * ── Right-click combo ────────────────────────────────────────────────
 *   kuuga_attack4 → attack8 → attack6 → attack9 → reset
 *
 * A combo resets after COMBO_TIMEOUT_TICKS without an attack.
 */
public final class MightyCombatService {

    // ── Damage multiplier ─────────────────────────────────────────────
    /**
     * Multiplier for Mighty Combat damage only (punch/heavy/air).
     * Does not affect henshin or other damage.
     */
    private static final float DAMAGE_MULTIPLIER = 1.0f;

    private static final java.util.Random RANDOM = new java.util.Random();

    private static final double HIT_RANGE   = 1.75;
    private static final double HIT_FORWARD = 0.5;

    private static final long COMBO_TIMEOUT_TICKS = 60L;
    private static final int PUNCH_COOLDOWN        = 8;   // left-click ground attacks
    private static final int HEAVY_COOLDOWN        = 15;  // first right-click attack (kuuga_attack4)
    private static final int HEAVY_COOLDOWN_CHAIN  = 8;   // follow-up right-click attacks
    private static final int JUMP_COOLDOWN         = 7;   // kuuga_attack5 air attack

    // ── Combo state ──────────────────────────────────────────────────

    private static final Map<UUID, ComboState> COMBOS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> COMBAT_ENABLED = new ConcurrentHashMap<>();

    private static final List<FirstPunchHook> FIRST_PUNCH_HOOKS =
            new java.util.ArrayList<>();
    private static final List<CombatHitHook> COMBAT_HIT_HOOKS =
            new java.util.ArrayList<>();

    // ── External API ─────────────────────────────────────────────────

    public static void registerFirstPunchHook(FirstPunchHook hook) {
        // Null and duplicate registrations (by equals) are ignored, so each hook fires once per
        // event.
        if (hook != null && !FIRST_PUNCH_HOOKS.contains(hook)) {
            FIRST_PUNCH_HOOKS.add(hook);
        }
    }

    public static void registerCombatHitHook(CombatHitHook hook) {
        if (hook != null && !COMBAT_HIT_HOOKS.contains(hook)) {
            COMBAT_HIT_HOOKS.add(hook);
        }
    }

    private static void fireFirstPunch(ServerPlayer player, boolean heavy) {
        for (FirstPunchHook hook : FIRST_PUNCH_HOOKS) {
            try {
                hook.onFirstPunch(player, heavy);
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("FirstPunchHook failed: {}", t.toString());
            }
        }
    }

    private static void fireCombatFirstHit(ServerPlayer player) {
        if (COMBAT_HIT_HOOKS.isEmpty()) return;
        for (CombatHitHook hook : COMBAT_HIT_HOOKS) {
            try {
                hook.onCombatFirstHit(player);
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("CombatHitHook failed: {}", t.toString());
            }
        }
    }

    /** 强制使用游戏内 tickCount，避免使用 System.currentTimeMillis()。 */
    private static long now(ServerPlayer player) {
        return player.tickCount;
    }

    /**
     * Generate a random float from min (inclusive) to max (exclusive).
     * Bounds are swapped if given in reverse; if min == max, returns that fixed value.
     */
    private static float randRange(double min, double max) {
        // Reversed config bounds are swapped; equal bounds always return that value.
        if (min > max) { double t = min; min = max; max = t; }
        return (float) (min + RANDOM.nextDouble() * (max - min));
    }

    private MightyCombatService() {}

    // ── Init ─────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Guards against registering the static handlers twice, which would double every event.
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.register(MightyCombatService.class);

        modEventBus.addListener(MightyCombatService::registerPayloads);
        ZioTimeStopService.registerCooldownEffect(modEventBus);

        // Client-only event handlers — only loaded on physical client
        if (FMLEnvironment.dist.isClient()) {
            // Client classes are registered only on the physical client so a dedicated server
            // never loads them.
            NeoForge.EVENT_BUS.register(ClientMightyCombat.class);
            NeoForge.EVENT_BUS.register(
                com.example.generichenshin.client.PlayerAnimationClient.class);
            GenericHenshinMod.LOGGER.info(
                "MightyCombat: client handlers registered");
        }

        GenericHenshinMod.LOGGER.info(
            "MightyCombat: empty-hand combo system loaded (full armor + empty hand)");
    }

    // ── Payload registration ─────────────────────────────────────────

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same namespace and version for this payload to be
        // accepted.
        PayloadRegistrar r = event.registrar("generic_henshin").versioned("1");
        r.playToServer(MightyCombatPacket.TYPE, MightyCombatPacket.STREAM_CODEC,
                MightyCombatService::handleRequest);
        GenericHenshinMod.LOGGER.info("MightyCombat: payload registered");
    }

    // ── Entity click → combo ─────────────────────────────────────────

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!canCombat(player)) return;
        // Returning before cancel leaves armor stands to the vanilla attack, so they can still be
        // broken normally.
        if (event.getTarget() instanceof net.minecraft.world.entity.decoration.ArmorStand) return;
        // Cancel vanilla attack — Mighty Combat handles its own damage calculation.
        // Without this, vanilla melee damage applies on top as an extra hit.
        event.setCanceled(true);
        doCombo(player, 0);
    }

    // ── Server packet handling (anti-cheat) ───────────────────────────

    private static void handleRequest(MightyCombatPacket payload, IPayloadContext context) {
        // Payload handlers don't run on the main thread. enqueueWork moves the combo onto the
        // server thread, where the player and COMBOS are also used.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The client sends only an action number. Any value other than 0 takes the
                // right-click branch, and eligibility and cooldown are re-checked in doCombo.
                doCombo(player, payload.action());
            }
        });
    }

    // ── Eligibility ──────────────────────────────────────────────────

    private static boolean canCombat(Player player) {
        // A player toggled off is rejected before the config is read.
        if (player != null && !isCombatEnabled(player)) return false;
        boolean enabled = HenshinConfig.isMightyCombatEnabled();
        // Logs once per process, on the first eligibility check of any player.
        if (!debugLogged) {
            debugLogged = true;
            GenericHenshinMod.LOGGER.info(
                "MightyCombat: canCombat check, mightyCombatEnabled={}", enabled);
        }
        if (!enabled) return false;
        // Anyone wearing a mask can fight (even without full armor)
        if (com.example.generichenshin.compat.KrcCuriosDelightCompat.hasMaskEquipped(player)) {
            // With a mask only the main hand must be empty. Toggling combat on also requires an
            // empty off hand.
            return player.getMainHandItem().isEmpty();
        }
        // No mask: must be fully equipped
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
            && player.getMainHandItem().isEmpty();
    }

    // ── Core combo ───────────────────────────────────────────────────
    private static void doCombo(ServerPlayer player, int action) {
        if (!canCombat(player)) return;

        long tick = now(player);
        float vanillaAtk = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Player with custom mod attack damage → keep it.
        // Unarmed (vanilla 1.0) → generate random base damage.
        float baseDmg;
        // Float tolerance check against the vanilla base of 1.0. Any other value, such as 4.0 from
        // gear or effects, is used as-is; only exactly 1.0 rolls the configured range.
        if (Math.abs(vanillaAtk - 1.0f) > 0.0001f) {
            baseDmg = vanillaAtk;
        } else {
            baseDmg = randRange(
                HenshinConfig.getMightyCombatBaseDamageMin(),
                HenshinConfig.getMightyCombatBaseDamageMax());
        }

        ComboState state = COMBOS.computeIfAbsent(player.getUUID(), k -> new ComboState());

        // ── Tick regress safety net ───────────────────────────
        // If the player's tick count went backwards, the timers would
        // no longer expire correctly, so start from a clean state.
        if (tick < state.lastAction) {
            // tickCount belongs to the player entity, not the server clock. A smaller value than
            // lastAction would leave cooldownUntil and the speed timers far in the future, so
            // every field is reset.
            state.stage = 0;
            state.hits = 0;
            state.speedActiveUntil = Long.MIN_VALUE;
            state.speedCooldownUntil = Long.MIN_VALUE;
            state.lastAction = tick;
            state.cooldownUntil = Long.MIN_VALUE;
            GenericHenshinMod.LOGGER.debug(
                "MightyCombat: tick regress detected, combo state reset for {}",
                player.getName().getString());
        }

        // For a fresh state lastAction is Long.MIN_VALUE, so tick - lastAction wraps to a negative
        // number and the timeout never fires here; stage is already 0 in that case.
        if (tick - state.lastAction > COMBO_TIMEOUT_TICKS) state.stage = 0;

        // ── Speed duration expiry check ───────────────────────
        // Check duration here so that speedCd() sees correct state.
        if (state.speedActiveUntil != Long.MIN_VALUE && tick >= state.speedActiveUntil) {
            // The timers also expire in onPlayerTick, but that path stops while speed mode is off
            // or the player can't fight. Repeating the check here keeps speedCd from reading a
            // stale active time.
            state.speedActiveUntil = Long.MIN_VALUE;
            // Cooldown length comes from the duration setting. If it is 0, the check just below
            // clears the cooldown on the same tick.
            state.speedCooldownUntil = tick + HenshinConfig.getMightyCombatSpeedDurationTicks();
        }

        // ── Speed cooldown expiry check ───────────────────────
        // Clear once expired so speedCd() can speed up again.
        if (state.speedCooldownUntil != Long.MIN_VALUE
                && tick >= state.speedCooldownUntil) {
            state.speedCooldownUntil = Long.MIN_VALUE;
        }

        // Returning here leaves lastAction untouched, so clicks spammed during a cooldown neither
        // advance the combo nor extend the timeout window.
        if (tick < state.cooldownUntil) return;

        // Water counts as grounded, so swimming attacks use the ground combo.
        boolean airborne = !player.onGround() && !player.isInWater();

        // ── JumpSmash: height-based magic trigger ──
        boolean magicSmash = false;
        float smashHeight = 0;
        if (CombatJumpSmash.canTrigger(player)) {
            float h = CombatJumpSmash.currentHeight(player);
            // Heights below 2.0 never arm magic; positive ones are only logged.
            if (h >= CombatJumpSmash.FALL_THRESHOLD) {
                magicSmash = true;
                smashHeight = h;
            } else if (h > 0) {
                CombatJumpSmash.logLowHeight(player, h);
            }
        }

        String animId;
        float damage;
        boolean pushEntity;
        int cd;
        boolean onFirstPunch = false;
        boolean armHeavyDebuff = false; // weakness/slow/magic chances on hit
        boolean heavyHit = false;       // right-click attack: heavy saturation cost

        if (action == 0) {
            // ═══ Ground left-click combo (4-hit) ═══════════════════
            // kuuga_attack1 → attack2 → attack3 → attack7
            if (airborne) {
                // Air: kuuga_attack5 with air damage multiplier
                animId = "kuuga_attack5";
                // This is the final damage, not a factor. With base 4 and an air multiplier
                // roll of 1.5, the hit deals 6 (times DAMAGE_MULTIPLIER at hurt time).
                damage = baseDmg * randRange(HenshinConfig.getMightyCombatAirMultMin(), HenshinConfig.getMightyCombatAirMultMax());
                pushEntity = true;
                cd = speedCd(JUMP_COOLDOWN, state, true);
                // After an air attack the next ground click starts again at kuuga_attack1 and
                // fires the first-punch hooks again.
                state.stage = 0;                   // reset regardless of prior stage
            } else {
                switch (state.stage) {
                    case 0 -> {
                        animId = "kuuga_attack1"; damage = baseDmg;
                        pushEntity = false; cd = speedCd(PUNCH_COOLDOWN, state, false); state.stage = 1;
                        // This fires on the swing, before the hit is resolved. fireCombatFirstHit
                        // fires only if the delayed hit finds a target.
                        fireFirstPunch(player, false);
                        onFirstPunch = true;
                    }
                    case 1 -> {
                        animId = "kuuga_attack2"; damage = baseDmg;
                        pushEntity = false; cd = speedCd(PUNCH_COOLDOWN, state, false); state.stage = 2;
                    }
                    case 2 -> {
                        animId = "kuuga_attack3"; damage = baseDmg;
                        pushEntity = false; cd = speedCd(PUNCH_COOLDOWN, state, false); state.stage = 3;
                    }
                    default -> {
                        // kuuga_attack7: heavy multiplier, push, debuff and magic chances
                        animId = "kuuga_attack7";
                        damage = baseDmg * randRange(HenshinConfig.getMightyCombatHeavyMultMin(), HenshinConfig.getMightyCombatHeavyMultMax());
                        pushEntity = true; armHeavyDebuff = true; cd = speedCd(PUNCH_COOLDOWN, state, false); state.stage = 0;
                    }
                }
            }
        } else {
            // ═══ Ground right-click combo (alternative 4-hit) ══════
            // kuuga_attack4 → attack8 → attack6 → attack9
            switch (state.stage) {
                case 0 -> {
                    animId = "kuuga_attack4"; damage = baseDmg;
                    pushEntity = false; cd = speedCd(HEAVY_COOLDOWN, state, false); state.stage = 1;
                    fireFirstPunch(player, true);
                    onFirstPunch = true; heavyHit = true;
                }
                case 1 -> {
                    // attack8: heavy multiplier
                    animId = "kuuga_attack8";
                    damage = baseDmg * randRange(HenshinConfig.getMightyCombatHeavyMultMin(), HenshinConfig.getMightyCombatHeavyMultMax());
                    pushEntity = false; cd = speedCd(HEAVY_COOLDOWN_CHAIN, state, false); state.stage = 2;
                    heavyHit = true;
                }
                case 2 -> {
                    // attack6: push, debuff and magic chances
                    animId = "kuuga_attack6"; damage = baseDmg;
                    pushEntity = true; cd = speedCd(HEAVY_COOLDOWN_CHAIN, state, false); state.stage = 3;
                    heavyHit = true; armHeavyDebuff = true;
                }
                default -> {
                    // attack9: heavy multiplier, debuff and magic chances
                    animId = "kuuga_attack9";
                    damage = baseDmg * randRange(HenshinConfig.getMightyCombatHeavyMultMin(), HenshinConfig.getMightyCombatHeavyMultMax());
                    pushEntity = false; cd = speedCd(HEAVY_COOLDOWN_CHAIN, state, false); state.stage = 0;
                    heavyHit = true; armHeavyDebuff = true;
                }
            }
            // Briefly slow the player during right-click attacks
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 2, true, false));
        }

        state.lastAction = tick;
        state.cooldownUntil = tick + cd;

        sendAnimation(player, animId);
        scheduleHit(player,
            action == 0
                ? 3                           // hit delay in ticks for left-click attacks
                : 5,                              // hit delay in ticks for right-click attacks
            damage, pushEntity, onFirstPunch, state, armHeavyDebuff,
            heavyHit, magicSmash, smashHeight);
    }

    /** Compute cooldown for this hit.
     *
     * Without speed mode (config off) or while speed mode is on cooldown,
     * the base cooldown is used.
     *
     * Otherwise, for the upcoming hit number (hits + 1) compared to the
     * configured start hit: below start → base cooldown; at start → base;
     * start+1 → base / 1.5; later hits → base / 2. Hits past start only
     * speed up while speed mode is active. Never below 2 ticks. */
    private static int speedCd(int baseCd, ComboState state, boolean isAir) {
        if (!HenshinConfig.isMightyCombatSpeedEnabled()) {
            return baseCd;
        }

        // Speed mode on cooldown: normal pace
        if (state.speedCooldownUntil != Long.MIN_VALUE) {
            return baseCd;
        }

        // hits is read before this attack's delayed hit lands. With start 5 and base 8: after five
        // landed attacks speed turns on, the next swing sees next 6 and gets round(8 / 1.5) = 5
        // ticks, and later swings get 4.
        int next = state.hits + 1;
        int start = HenshinConfig.getMightyCombatSpeedStartHit();
        if (next < start) return baseCd;
        // Reaching the start hit alone does not shorten anything: at next == start the divisor is
        // 1.0, so the result is baseCd whether or not speed is active.
        if (state.speedActiveUntil == Long.MIN_VALUE && next > start) return baseCd;

        double speedUp = (next <= start) ? 1.0 : ((next == start + 1) ? 1.5 : 2.0);
        // Worked values: HEAVY_COOLDOWN 15 gives 10, then round(7.5) = 8. JUMP_COOLDOWN 7 gives 5,
        // then 4. The floor of 2 only matters for a base of 3 or less.
        return (int) Math.max(2, Math.round(baseCd / speedUp));
    }

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (event.getEntity() == null || event.getEntity().level().isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        CombatJumpSmash.onPlayerTick(player);

        // Only update speed timers while speed mode is enabled and the player can fight
        if (!HenshinConfig.isMightyCombatSpeedEnabled() || !canCombat(player)) return;

        // get rather than computeIfAbsent, so players who never attacked get no state from
        // ticking.
        ComboState state = COMBOS.get(player.getUUID());
        if (state == null) return;

        // Speed duration expiry
        if (state.speedActiveUntil != Long.MIN_VALUE) {
            long tick = player.tickCount;
            if (tick >= state.speedActiveUntil) {
                state.speedActiveUntil = Long.MIN_VALUE;
                state.speedCooldownUntil = tick + HenshinConfig.getMightyCombatSpeedDurationTicks();
            }
        }

        // Cooldown expiry — just clear the stale field
        if (state.speedCooldownUntil != Long.MIN_VALUE && player.tickCount >= state.speedCooldownUntil) {
            state.speedCooldownUntil = Long.MIN_VALUE;
        }
    }

    // ── Server tick — jump smash updates ───────────────────────────

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        CombatJumpSmash.onServerTick(event.getServer().getTickCount());
    }

    // ── Player death — clear combat state ───────────────────────────

    @SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            COMBAT_ENABLED.remove(player.getUUID());
            clear(player.getUUID());
            GenericHenshinMod.LOGGER.debug("MightyCombat: cleared combat state on death for {}",
                player.getName().getString());
        }
    }

    // ── Combat toggle ─────────────────────────────────────────────────

    /** Returns whether server currently allows Mighty Combat for this player. */
    public static boolean isCombatEnabled(Player player) {
        // No entry means enabled, so combat is on by default after login, respawn or death, all of
        // which remove the entry.
        return player == null || COMBAT_ENABLED.getOrDefault(player.getUUID(), Boolean.TRUE);
    }

    public static void toggleCombat(ServerPlayer player) {
        if (!HenshinConfig.isMightyCombatEnabled()) return;

        if (!meetsToggleRequirements(player)) {
            player.displayClientMessage(Component.translatable(
                "message.generic_henshin.combat_toggle_requires"), true);
            return;
        }

        boolean enable = !isCombatEnabled(player);
        COMBAT_ENABLED.put(player.getUUID(), enable);
        if (!enable) {
            // Reset combo state when disabling so re-enabling starts fresh
            clear(player.getUUID());
            // Sent to every player in the dimension, so others stop seeing the animation as well.
            stopCombatAnimation(player);
        }
        PacketDistributor.sendToPlayer(player, new CombatModeSyncPacket(enable));
        player.displayClientMessage(Component.translatable(
            enable ? "message.generic_henshin.combat_enabled"
                   : "message.generic_henshin.combat_disabled"), true);
        GenericHenshinMod.LOGGER.info("MightyCombat: combat toggled {} for {}",
            enable ? "ON" : "OFF", player.getName().getString());
    }

    /**
     * Either a mask or all four armor slots is enough, but both hands must be empty.
     */
    private static boolean meetsToggleRequirements(ServerPlayer player) {
        boolean hasMask = com.example.generichenshin.compat
            .KrcCuriosDelightCompat.hasMaskEquipped(player);
        boolean hasAllArmor = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
            && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        if (!hasMask && !hasAllArmor) return false;
        return player.getMainHandItem().isEmpty()
            && player.getOffhandItem().isEmpty();
    }

    private static void stopCombatAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(
                level, new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
        }
    }

    private static void syncCombatEnabled(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new CombatModeSyncPacket(isCombatEnabled(player)));
    }

    private static void resetCombatEnabled(ServerPlayer player) {
        COMBAT_ENABLED.remove(player.getUUID());
        // Also clear combo state so stale speed-mode data doesn't carry
        // into a new session.
        clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Reset first so the sync below always sends the default enabled state.
            resetCombatEnabled(player);
            syncCombatEnabled(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetCombatEnabled(player);
            syncCombatEnabled(player);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // No sync here; the player is leaving.
            resetCombatEnabled(player);
        }
    }

    // ── Delayed hit ──────────────────────────────────────────────────

    private static void scheduleHit(ServerPlayer player, int delayTicks,
                                     float dmg, boolean push,
                                     boolean isFirstPunch,
                                     ComboState state,
                                     boolean armDebuff,
                                     boolean heavyHit,
                                     boolean useMagic,
                                     float smashHeight) {
        MinecraftServer server = player.server;
        // The task is tagged with the server tick count, while cooldowns use the player's
        // tickCount. The two clocks are never compared. server.tell would run it right after the
        // current tick whatever its tick number, so TickTasks runs it once that tick is reached.
        TickTasks.tell(new TickTask(
            server.getTickCount() + delayTicks, () -> {

            // The task runs later, so eligibility is checked again. The captured ComboState may
            // already have been removed from COMBOS by clear(), and then the updates below only
            // touch that detached object.
            if (!isCombatEnabled(player) || !HenshinConfig.isMightyCombatEnabled()) return;
            if (player.isRemoved() || !player.isAlive()) return;

            ServerLevel level = player.serverLevel();
            Vec3 look   = player.getLookAngle();
            Vec3 center = player.position()
                .add(look.x * HIT_FORWARD, 0, look.z * HIT_FORWARD);
            // The box is 3.5 blocks on each side. It is centred 0.5 blocks ahead along the
            // horizontal look direction at foot height, so it reaches 1.75 above and below the
            // feet.
            AABB area = new AABB(center, center).inflate(HIT_RANGE);

            // Non-living entities that pass this filter still take damage and can be pushed. They
            // are never weakened, slowed or chosen as nearest.
            List<Entity> targets = level.getEntitiesOfClass(Entity.class, area,
                e -> e != player && e != player.getVehicle()
                    && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                    && !(e instanceof net.minecraft.world.entity.projectile.ThrownExperienceBottle)
                    && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand)
                    && e.isAlive());

            // Jump smash magic chance depends on the fall height
            float magicChance = useMagic ? CombatJumpSmash.magicChance(smashHeight) : 0f;

            // Knockback follows the player's look direction
            Vec3 aimDir = player.getLookAngle();
            LivingEntity nearest = null;
            double nearestDist = Double.MAX_VALUE;
            LivingEntity nearestMagicTarget = null;
            double nearestMagicDist = Double.MAX_VALUE;

            Set<Entity> hitTargets = new HashSet<>();
            for (Entity target : targets) {
                boolean isLiving = target instanceof LivingEntity;
                // Debuff-arming attacks may weaken or slow living targets
                boolean weakened = isLiving && armDebuff
                    && player.getRandom().nextFloat() < HenshinConfig.getMightyCombatWeaknessChance();
                boolean slowed = isLiving && armDebuff
                    && player.getRandom().nextFloat() < HenshinConfig.getMightyCombatHeavySlowChance();
                boolean controlled = weakened || slowed;

                if (controlled) {
                    DazeControl.apply((LivingEntity) target, aimDir, slowed ? 2 : 0);
                    // Recording controlled targets keeps the jump-smash daze below from being
                    // applied a second time to the same entity.
                    hitTargets.add(target);
                }

                // Magic chance — jump smash uses height-based chance,
                // heavy attack armDebuff uses fixed heavy magic chance
                float magicChanceToUse = useMagic ? magicChance
                                                  : armDebuff
                                                      ? (float)HenshinConfig.getMightyCombatHeavyMagicChance() : 0f;
                if (magicChanceToUse > 0 && player.getRandom().nextFloat() < magicChanceToUse) {
                    target.hurt(player.damageSources().magic(), dmg * DAMAGE_MULTIPLIER);
                    GenericHenshinMod.LOGGER.info(
                        "JumpSmash: magic hit height={} chance={} smash={} target={}",
                        String.format("%.2f", smashHeight),
                        String.format("%.3f", magicChanceToUse),
                        useMagic, target.getName().getString());
                    // Track the nearest living target hit by jump smash magic
                    if (useMagic && isLiving) {
                        double dist = target.distanceToSqr(player);
                        if (dist < nearestMagicDist) {
                            nearestMagicDist = dist;
                            nearestMagicTarget = (LivingEntity) target;
                        }
                    }
                } else {
                    target.hurt(player.damageSources().playerAttack(player), dmg * DAMAGE_MULTIPLIER);
                }

                // Knockback: controlled targets always get it
                if (controlled) {
                    // knockback takes the direction toward the attacker, so the look is negated to push away.
                    ((LivingEntity) target).knockback(2.0, -aimDir.x, -aimDir.z);
                } else if (push) {
                    // Push strength is 1.5 times the full look vector, including its vertical
                    // part.
                    target.push(aimDir.scale(1.5));
                }

                if (isLiving) {
                    double dist = target.distanceToSqr(player);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = (LivingEntity) target;
                    }
                }
            }

            // ── JumpSmash: the nearest living target triggers the smash ─
            if (useMagic && !CombatJumpSmash.isConsumed(player)) {
                // The smash uses the nearest living target in the box whether or not its magic
                // roll succeeded. armOrDustNow runs even when triggerOnHit returns false.
                if (nearest != null) {
                    if (CombatJumpSmash.triggerOnHit(player, nearest, smashHeight))
                        CombatJumpSmash.markConsumed(player);
                    CombatJumpSmash.armOrDustNow(player, smashHeight);
                } else {
                    GenericHenshinMod.LOGGER.info(
                        "JumpSmash: skip (no-living-target) height={} entities={} player={}",
                        String.format("%.2f", smashHeight), targets.size(),
                        player.getName().getString());
                }
            }

            // ── Daze the nearest jump smash magic target unless already controlled ──
            if (useMagic && nearestMagicTarget != null && !hitTargets.contains(nearestMagicTarget)) {
                DazeControl.apply(nearestMagicTarget, aimDir, -1);
            }

            // ── Count hits toward speed mode ───────────
            if (!targets.isEmpty()) {
                // This counts landed attacks, not targets. Hitting three mobs in one swing adds 1,
                // and hitting only a non-living entity also counts.
                state.hits++;
                // ── Speed activation once the configured hit count is reached ──
                if (HenshinConfig.isMightyCombatSpeedEnabled()
                        && state.speedCooldownUntil == Long.MIN_VALUE
                        && state.speedActiveUntil == Long.MIN_VALUE
                        && state.hits >= HenshinConfig.getMightyCombatSpeedStartHit()) {
                    state.speedActiveUntil = (long) player.tickCount
                        + HenshinConfig.getMightyCombatSpeedActiveTicks();
                    GenericHenshinMod.LOGGER.debug(
                        "MightyCombat: speed triggered for {}s for {}",
                        HenshinConfig.getMightyCombatSpeedActiveTicks() / 20,
                        player.getName().getString());
                }

                // ── Speed mode: consume saturation if active ──
                if (HenshinConfig.isMightyCombatSpeedEnabled()
                        && state.speedCooldownUntil == Long.MIN_VALUE
                        && state.speedActiveUntil != Long.MIN_VALUE) {
                    FoodData foodData = player.getFoodData();
                    double cost = heavyHit ? HenshinConfig.getMightyCombatHeavySaturationCost()
                                           : HenshinConfig.getMightyCombatPunchSaturationCost();
                    if (foodData.getSaturationLevel() > 0) {
                        // Drain saturation first
                        float toDrain = Math.min(foodData.getSaturationLevel(), (float) cost);
                        foodData.setSaturation(foodData.getSaturationLevel() - toDrain);
                        GenericHenshinMod.LOGGER.debug(
                            "MightyCombat: speed hit, {} consumed {} saturation for {}",
                            heavyHit ? "heavy" : "punch", toDrain, player.getName().getString());
                    } else if (foodData.getFoodLevel() > 0) {
                        // Saturation empty — drain hunger instead (at least 1 point)
                        int toDrain = Math.max(1, (int) Math.round(heavyHit ? HenshinConfig.getMightyCombatHeavyHungerCost()
                                                                            : HenshinConfig.getMightyCombatPunchHungerCost()));
                        int drainFood = Math.min(foodData.getFoodLevel(), toDrain);
                        // A negative amount is passed here to lower the food level.
                        foodData.eat(-drainFood, 0.0f);
                        GenericHenshinMod.LOGGER.debug(
                            "MightyCombat: saturation empty, {} consumed {} hunger for {}",
                            heavyHit ? "heavy" : "punch", drainFood, player.getName().getString());
                    } else {
                        // Hunger also 0 — speed mode can't sustain, end it
                        // and go into cooldown.
                        state.speedActiveUntil = Long.MIN_VALUE;
                        state.speedCooldownUntil = (long) player.tickCount
                            + HenshinConfig.getMightyCombatSpeedDurationTicks();
                        GenericHenshinMod.LOGGER.debug(
                            "MightyCombat: hunger empty, speed ended -> cooldown {}s for {}",
                            HenshinConfig.getMightyCombatSpeedDurationTicks() / 20,
                            player.getName().getString());
                    }
                }
            }

            // Explosion sound and particle (only when entities were hit)
            if (!targets.isEmpty()) {
                // Sound and particle are placed at the box centre, raised one block.
                level.playSound(null, center.x, center.y + 1.0, center.z,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 1.1f);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    center.x, center.y + 1.0, center.z, 1, 0, 0, 0, 0);
                if (isFirstPunch) fireCombatFirstHit(player);
            }
        }));
    }

    // ── Data ─────────────────────────────────────────────────────────

    /**
     * Combo state — simple stage → animation mapping.
     *
     * hits — number of attacks that hit at least one entity; drives speed mode.
     *
     * speedActiveUntil — Long.MIN_VALUE = not active, tick = expiry time.
     *   While set, attacks past the start hit get shorter cooldowns.
     *
     * speedCooldownUntil — Long.MIN_VALUE = not on cooldown, tick = done.
     *   While set, speed mode cannot activate.
     */
    private static final class ComboState {
        /**
         * 0 to 3; both combos treat 3 or more as their last attack and wrap to 0.
         */
        int  stage;               // next attack in combo chain
        long cooldownUntil = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means "never attacked". It keeps the regress check below false for a new
         * state and lets the first cooldown check pass for any tick.
         */
        long lastAction    = Long.MIN_VALUE;
        int  hits;                // attacks that hit something
        long speedActiveUntil = Long.MIN_VALUE;
        long speedCooldownUntil = Long.MIN_VALUE;
    }

    // ── Animation ─────────────────────────────────────────────────────

    private static void sendAnimation(ServerPlayer player, String animId) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
            new PlayerAnimationPacket(player.getId(), animId));
    }

    // ── State ────────────────────────────────────────────────────────

    private static boolean initialized;
    /**
     * Only gates a one-time log line.
     */
    private static volatile boolean debugLogged = false;

    public static void clear(UUID playerId) {
        // Jump-smash state is removed together with the combo state.
        COMBOS.remove(playerId);
        CombatJumpSmash.clear(playerId);
    }
}
