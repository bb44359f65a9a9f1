package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.vfx.GhVfxManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns the lifecycle of a Daze: the target is launched along a direction at the
 * moment of the hit, held prone on landing (mobs through {@code NoAi}, players
 * through a movement speed lock) with slowness and poison, and released after
 * {@link #LIE_TICKS}. The original {@code NoAi} value is restored when the daze ends.
 *
 * <p>Bosses (entity-type tag {@code c:bosses}) ignore a hit with chance
 * {@link #BOSS_IMMUNE_CHANCE}; an ignored hit applies nothing.</p>
 */
public final class DazeControl {
    private DazeControl() {}

    /** Daze effect duration in ticks (8 s). */
    private static final int DURATION_TICKS = 160;

    /** Ticks spent lying after landing before the daze ends. */
    public static final int LIE_TICKS = 80;

    /** Mob launch: horizontal speed in blocks/tick and minimum vertical speed. */
    private static final double PUSH_H = 1.7;
    private static final double PUSH_V = 0.6;

    /** Ticks after launch during which a grounded, slow mob gets its launch push re-applied. */
    private static final int REASSERT_TICKS = 3;
    /** Per-tick decay of the re-assert push so it eases out instead of jerking. */
    private static final double REASSERT_DECAY = 0.72;

    /** Ticks after launch after which ground contact counts as landing even if the entity was never seen airborne. */
    private static final int AIRBORNE_TIMEOUT = 10;

    private static final int POISON_TICKS = 100;
    /** Mob slowness on landing: Slowness VI for 50 ticks. */
    private static final int SLOW_AMP = 5;
    private static final int SLOW_TICKS = 50;
    private static final int PARTICLE_EVERY = 4;

    /** Chance that a Daze hit on a boss is ignored. */
    private static final float BOSS_IMMUNE_CHANCE = 0.5f;

    /**
     * Player launch: flight distance range in blocks, vertical speed and flight
     * length in ticks. The flight itself is steered by {@link #drivePlayerFlight}.
     */
    private static final double PLAYER_PUSH_MIN = 3.0;
    private static final double PLAYER_PUSH_MAX = 4.5;
    private static final double PLAYER_PUSH_V = 0.62;
    private static final int PLAYER_FLIGHT_TICKS = 10;
    /** Player landing punishment: Slowness IV for 4s + Poison I for 4s. */
    private static final int PLAYER_SLOW_AMP = 3;
    private static final int PLAYER_SLOW_TICKS = 80;
    private static final int PLAYER_POISON_AMP = 0;
    private static final int PLAYER_POISON_TICKS = 80;
    /** Short re-hit immunity after standing up, in ticks. */
    private static final int PLAYER_IMMUNE_TICKS = 40;
    /** Hard cap on the horizontal flight speed in blocks/tick. */
    private static final double PLAYER_SPEED_CAP = 1.1;

    /**
     * Movement lock while prone — a <b>player-only</b> movement speed multiplier
     * (operation {@code ADD_MULTIPLIED_TOTAL}). Applied on landing, removed when
     * the daze ends; a one-second {@link #pruneLieSlow} sweep clears it from any
     * player whose Daze is gone.
     */
    private static final double LIE_SPEED_MULT = -0.99;
    private static final ResourceLocation LIE_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "daze_lie_slow");
    /** Persistent-data key holding a prone mob's own NoAi, saved with the mob while the daze forces it. */
    private static final String HAD_NO_AI_KEY = "generic_henshin_daze_had_no_ai";

    /**
     * Keyed by UUID and holding only a weak reference, so an entity that is unloaded or despawned
     * is not kept reachable through this map; the one-second sweep drops its entry.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /** Short re-Daze immunity: game time until which the player is immune. */
    private static final Map<UUID, Long> IMMUNE_UNTIL = new HashMap<>();

    private static final class State {
        final WeakReference<LivingEntity> ref;
        final double launchX;
        final double launchY;
        final double launchZ;
        int launchTick;
        double pushX;
        double pushY;
        double pushZ;
        boolean airborneSeen;
        int poisonAmp = -1; // -1 = no poison
        int landedAt = Integer.MIN_VALUE;
        /** NoAi value before the daze took over, restored at the end. */
        boolean hadNoAi;
        boolean noAiForced;
        /** Player victim — driven flight instead of the impulse launch. */
        final boolean player;
        /** Fixed launch target (player only): straight line from launch. */
        double targetX;
        double targetZ;
        int flightEndTick;
        /** Planned flight distance in blocks. */
        double targetDist;

        State(final LivingEntity entity) {
            this.ref = new WeakReference<>(entity);
            this.launchX = entity.getX();
            this.launchY = entity.getY();
            this.launchZ = entity.getZ();
            this.launchTick = entity.tickCount;
            this.player = entity instanceof Player;
        }
    }

    public static boolean isDazed(final LivingEntity entity) {
        return entity != null && entity.isAlive() && entity.hasEffect(GenericHenshinMod.DAZE);
    }

    /**
     * Apply the full effect and launch the target along {@code direction}.
     * {@code poisonAmp} < 0 applies no poison; otherwise it is the vanilla Poison
     * amplifier.
     *
     * <p>Nothing is applied to a player with the daze immunity enchantment or
     * inside the short re-hit immunity window, nor to a boss that wins its
     * per-hit roll.</p>
     */
    public static void apply(final LivingEntity entity, final Vec3 direction, final int poisonAmp) {
        // State maps and effects are only touched on the server.
        if (entity == null || !entity.isAlive() || entity.level().isClientSide()) {
            return;
        }
        // Daze-proof enchant on tagged equipment.
        if (entity instanceof Player dazeProof && DazeImmunity.hasImmunity(dazeProof)) {
            GenericHenshinMod.LOGGER.info("Daze: enchant-immune target={}",
                    dazeProof.getName().getString());
            return;
        }
        // Short re-hit immunity window.
        if (entity instanceof Player player) {
            final long gameTime = player.level().getGameTime();
            final Long immuneUntil = IMMUNE_UNTIL.get(player.getUUID());
            if (immuneUntil != null) {
                // endDaze is the only writer and stores "now + PLAYER_IMMUNE_TICKS", so a gap
                // above 40 means this level's game time is earlier than when the entry was
                // written; the entry is dropped and the hit goes through.
                if (immuneUntil - gameTime > PLAYER_IMMUNE_TICKS) {
                    // Further ahead than any real immunity window: stale, drop it.
                    IMMUNE_UNTIL.remove(player.getUUID());
                } else if (immuneUntil > gameTime) {
                    GenericHenshinMod.LOGGER.info("Daze: short-immune target={} remain={}",
                            player.getName().getString(), immuneUntil - gameTime);
                    return;
                }
            }
        }
        if (bossImmune(entity)) {
            return;
        }
        entity.addEffect(new MobEffectInstance(GenericHenshinMod.DAZE, DURATION_TICKS, 0, false, false, true));
        beginDaze(entity, direction, poisonAmp);
    }

    /**
     * Per-hit roll for entities in the entity-type tag {@code c:bosses}.
     * Returns true if the hit is ignored.
     */
    private static boolean bossImmune(final LivingEntity entity) {
        if (!entity.getType().is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        // nextFloat is in [0, 1), so with 0.5 half of boss hits are ignored.
        final boolean ignored = entity.getRandom().nextFloat() < BOSS_IMMUNE_CHANCE;
        GenericHenshinMod.LOGGER.info("Daze: boss-immune target={} result={}",
                entity.getName().getString(), ignored ? "ignored" : "applied");
        return ignored;
    }

    private static void beginDaze(final LivingEntity entity, final Vec3 direction, final int poisonAmp) {
        // Reuse the state of an entity that is already tracked.
        State state = ACTIVE.get(entity.getUUID());
        if (state == null) {
            state = new State(entity);
            ACTIVE.put(entity.getUUID(), state);
        }
        state.launchTick = entity.tickCount;
        // A target hit in mid-air counts as already airborne, so its next ground contact lands it
        // without the timeout.
        state.airborneSeen = !entity.onGround();
        // -1 = no poison; otherwise the vanilla Poison amplifier.
        state.poisonAmp = poisonAmp;
        // Resetting the landing sentinel makes a re-hit during the lie start a new flight and
        // landing.
        state.landedAt = Integer.MIN_VALUE;

        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            // Pins the move goal to the current spot at speed 0 so the move control does not keep
            // walking toward an old goal against the launch.
            mob.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0.0D);
            // A prone mob hit again, or one loaded prone, gets its own NoAi back so the launch moves it.
            if (mob.getPersistentData().contains(HAD_NO_AI_KEY)) mob.setNoAi(mob.getPersistentData().getBoolean(HAD_NO_AI_KEY));
        }

        // Push along the caller's direction, falling back to the reverse of the
        // entity's own look when no usable direction is given.
        Vec3 dir = (direction == null || direction.x * direction.x + direction.z * direction.z < 1.0e-4)
                ? entity.getLookAngle().scale(-1.0) : direction;
        // A vertical direction, or a look straight up or down, gives ux = uz = 0 and a purely
        // vertical launch. Example: direction (3, 0, 4) has hLen 5 and unit (0.6, 0.8), so a mob
        // gets a push of (1.02, ≥0.6, 1.36).
        final double hLen = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        final double ux = hLen < 1.0e-4 ? 0.0 : dir.x / hLen;
        final double uz = hLen < 1.0e-4 ? 0.0 : dir.z / hLen;
        final Vec3 velocity = entity.getDeltaMovement();
        if (state.player) {
            // Player: fly to a fixed target along the launch line.
            final double dist = PLAYER_PUSH_MIN
                    + entity.getRandom().nextDouble() * (PLAYER_PUSH_MAX - PLAYER_PUSH_MIN);
            // Uniform in [3.0, 4.5) blocks.
            state.targetDist = dist;
            state.targetX = entity.getX() + ux * dist;
            state.targetZ = entity.getZ() + uz * dist;
            // 10 flight ticks at the 1.1 cap can cover up to 11 blocks, so the 4.5-block maximum
            // is always in reach.
            state.flightEndTick = entity.tickCount + PLAYER_FLIGHT_TICKS;
            // Initial velocity at the speed cap; drivePlayerFlight steers from the next server tick.
            state.pushX = ux * PLAYER_SPEED_CAP;
            state.pushZ = uz * PLAYER_SPEED_CAP;
            state.pushY = PLAYER_PUSH_V;
            entity.setDeltaMovement(state.pushX, state.pushY, state.pushZ);
        } else {
            state.pushX = ux * PUSH_H;
            // An upward speed the mob already has is kept if it exceeds 0.6.
            state.pushY = Math.max(velocity.y, PUSH_V);
            state.pushZ = uz * PUSH_H;
            entity.setDeltaMovement(state.pushX, state.pushY, state.pushZ);
        }
        // hurtMarked has the new velocity sent to the client. Player movement is client-driven, so
        // without it the push would not show. fallDistance is reset so the launch does not add to
        // a fall in progress.
        entity.hurtMarked = true;
        entity.hasImpulse = true;
        entity.fallDistance = 0.0F;
        if (poisonAmp >= 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, poisonAmp, false, true, true));
        }

        GenericHenshinMod.LOGGER.info("Daze: applied target={} type={} dir=({}, {}) poison={} mode={} plan={}",
                entity.getName().getString(), entity.getType().toString(),
                String.format("%.2f", ux), String.format("%.2f", uz),
                poisonAmp < 0 ? "none" : String.valueOf(poisonAmp + 1),
                state.player ? "player" : "mob",
                state.player ? String.format("%.2f", state.targetDist) : String.format("%.2f", PUSH_H));
    }

    /** Called from the effect tick: drive the lie-down and the ground punishment. */
    public static void onDazeTick(final LivingEntity entity) {
        if (entity == null || entity.level().isClientSide() || !(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        State state = ACTIVE.get(entity.getUUID());
        if (state == null) {
            // Effect present without a tracked state: start one with no direction and no poison.
            beginDaze(entity, null, -1);
            state = ACTIVE.get(entity.getUUID());
            if (state == null) {
                return;
            }
        }

        if (!entity.onGround()) {
            state.airborneSeen = true;
        }

        // Integer.MIN_VALUE marks "not landed yet".
        if (state.landedAt == Integer.MIN_VALUE) {
            // Landing needs ground contact after being airborne, or after the
            // timeout for an entity that was never seen in the air.
            final boolean timedOut = entity.tickCount - state.launchTick >= AIRBORNE_TIMEOUT;
            // Players cannot land while their driven flight is still running.
            final boolean flying = state.player && entity.tickCount < state.flightEndTick;
            if (entity.onGround() && (state.airborneSeen || timedOut) && !flying) {
                state.landedAt = entity.tickCount;
                final double distance = Math.sqrt((entity.getX() - state.launchX) * (entity.getX() - state.launchX)
                        + (entity.getZ() - state.launchZ) * (entity.getZ() - state.launchZ));
                if (entity instanceof Mob mob) {
                    // The original NoAi is captured only on the first forced freeze; a second
                    // landing would otherwise store the forced true.
                    if (!state.noAiForced) {
                        state.hadNoAi = mob.isNoAi();
                    }
                    mob.getPersistentData().putBoolean(HAD_NO_AI_KEY, state.hadNoAi);
                    mob.setNoAi(true);
                    mob.setTarget(null);
                    state.noAiForced = true;
                }
                if (entity instanceof Player stunnedPlayer) {
                    // Players: Slowness IV plus Poison I for 4s.
                    stunnedPlayer.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, PLAYER_SLOW_TICKS, PLAYER_SLOW_AMP, false, true, true));
                    stunnedPlayer.addEffect(new MobEffectInstance(MobEffects.POISON, PLAYER_POISON_TICKS, PLAYER_POISON_AMP, false, true, true));
                    // Lock movement while prone through the speed attribute.
                    applyLieSlow(stunnedPlayer);
                    // Damp horizontal motion hard and never leave them rising.
                    final Vec3 land = stunnedPlayer.getDeltaMovement();
                    // Keeps 5% of horizontal speed and clamps vertical speed to at most 0, so a
                    // landed player can neither slide on nor bounce up.
                    stunnedPlayer.setDeltaMovement(land.x * 0.05, Math.min(land.y, 0.0), land.z * 0.05);
                    stunnedPlayer.hurtMarked = true;
                } else {
                    // Slowness VI for 50 ticks, with no particles and no icon.
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_AMP, false, false, false));
                }
                // Keep the Daze effect running through the lying window.
                entity.addEffect(new MobEffectInstance(GenericHenshinMod.DAZE, LIE_TICKS + 4, 1, false, false, true));
                GenericHenshinMod.LOGGER.info("Daze: land target={} dist={} air={} mode={} slow={} poison={}",
                        entity.getName().getString(), String.format("%.2f", distance),
                        timedOut && !state.airborneSeen ? "timeout" : String.valueOf(entity.tickCount - state.launchTick),
                        state.player ? "player" : "mob",
                        state.player ? (PLAYER_SLOW_AMP + 1) + "/" + PLAYER_SLOW_TICKS + "t" : "6/50t",
                        state.player ? (PLAYER_POISON_AMP + 1) + "/" + PLAYER_POISON_TICKS + "t"
                                : (state.poisonAmp < 0 ? "none" : (state.poisonAmp + 1) + "/100t"));
            }
        } else {
            final int elapsed = entity.tickCount - state.landedAt;
            // endDaze runs before removeEffect so this end is logged as "timeout". The removal
            // callback then finds no state and does nothing.
            if (elapsed >= LIE_TICKS) {
                endDaze(entity, "timeout");
                entity.removeEffect(GenericHenshinMod.DAZE);
                return;
            }
            if (entity instanceof Player lyingPlayer) {
                // Keep a prone player from sprinting and keep the movement lock in place.
                if (lyingPlayer.isSprinting()) {
                    lyingPlayer.setSprinting(false);
                }
                // A no-op while the modifier is present, so calling it every tick only puts the
                // lock back if something cleared it.
                applyLieSlow(lyingPlayer);
            } else {
                // Hold the mob still: zero horizontal motion and never let it rise.
                final Vec3 lie = entity.getDeltaMovement();
                // Writes only when there is horizontal motion, so hurtMarked is not set on every
                // lying tick.
                if (lie.x != 0.0 || lie.z != 0.0) {
                    entity.setDeltaMovement(0.0, Math.min(lie.y, 0.0), 0.0);
                    entity.hurtMarked = true;
                }
            }
        }

        // Particles every 4th tick, placed at 55% of the bounding-box height.
        if (entity.tickCount % PARTICLE_EVERY == 0) {
            final AABB bb = entity.getBoundingBox();
            GhVfxManager.spawnPersist(serverLevel, bb.getCenter().x, bb.minY + bb.getYsize() * 0.55, bb.getCenter().z, bb.getSize());
        }
    }

    /** Called when the Daze effect is removed. */
    public static void onDazeRemoved(final LivingEntity entity) {
        if (entity == null) {
            return;
        }
        endDaze(entity, "removed");
    }

    /**
     * Safe to call twice: the second call finds no state and returns.
     */
    private static void endDaze(final LivingEntity entity, final String reason) {
        final State state = ACTIVE.remove(entity.getUUID());
        if (state == null) {
            return;
        }
        // Only restore NoAi for mobs we set it for, and put back whatever value they
        // had before. Players were never AI-frozen, so their release only lifts the
        // movement lock and arms the re-hit window.
        if (state.noAiForced && entity instanceof Mob mob) {
            mob.setNoAi(state.hadNoAi);
            mob.getPersistentData().remove(HAD_NO_AI_KEY);
        }
        if (entity instanceof Player player) {
            clearLieSlow(player);
            // Re-hit immunity only for a player who is still alive.
            if (entity.isAlive()) {
                // Stored in the entity's own level game time, while the sweep compares against
                // overworld game time.
                IMMUNE_UNTIL.put(entity.getUUID(), entity.level().getGameTime() + PLAYER_IMMUNE_TICKS);
            } else {
                IMMUNE_UNTIL.remove(entity.getUUID());
            }
        }
        GenericHenshinMod.LOGGER.info("Daze: end target={} reason={}", entity.getName().getString(), reason);
    }

    private static void applyLieSlow(final Player player) {
        final AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // The presence check means repeated per-tick calls add the modifier only once.
        if (speed != null && speed.getModifier(LIE_SPEED_ID) == null) {
            // ADD_MULTIPLIED_TOTAL with -0.99 multiplies the final speed by 0.01, e.g. 0.1 becomes
            // 0.001. As a transient modifier it is not saved with the player.
            speed.addTransientModifier(new AttributeModifier(LIE_SPEED_ID, LIE_SPEED_MULT, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void clearLieSlow(final Player player) {
        final AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(LIE_SPEED_ID) != null) {
            speed.removeModifier(LIE_SPEED_ID);
        }
    }

    private static void pruneLieSlow(final ServerTickEvent.Post event) {
        for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!player.hasEffect(GenericHenshinMod.DAZE)) {
                clearLieSlow(player);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Every second, strip the prone speed lock from any player whose Daze is gone.
        final boolean prune = event.getServer().getTickCount() % 20 == 0;
        if (prune) {
            pruneLieSlow(event);
        }
        if (ACTIVE.isEmpty() && IMMUNE_UNTIL.isEmpty()) {
            return;
        }
        // Before landing: steer player flights and re-push grounded mobs that
        // lost their launch speed right after the hit.
        for (final State state : ACTIVE.values()) {
            final LivingEntity entity = state.ref.get();
            if (entity == null || state.landedAt != Integer.MIN_VALUE) {
                continue; // already landed: handled in onDazeTick
            }
            if (state.player) {
                drivePlayerFlight(state);
                continue;
            }
            // A mob gets the re-push only if it was never seen airborne, is within 3 ticks of
            // launch, and is still on the ground.
            if (state.airborneSeen || entity.tickCount - state.launchTick > REASSERT_TICKS
                    || !entity.onGround()) {
                continue; // seen airborne, past the re-assert window, or in the air
            }
            final Vec3 v = entity.getDeltaMovement();
            // 0.09 is 0.3 blocks/tick squared.
            if (v.x * v.x + v.z * v.z >= 0.09) {
                continue; // still moving fast enough
            }
            // Re-apply the launch push, decayed each time.
            state.pushX *= REASSERT_DECAY;
            state.pushZ *= REASSERT_DECAY;
            // Only the horizontal push decays; pushY is reused unchanged. Example: 1.7 becomes
            // 1.224, then 0.881, then 0.634.
            entity.setDeltaMovement(state.pushX, state.pushY, state.pushZ);
            entity.hurtMarked = true;
            entity.hasImpulse = true;
            entity.fallDistance = 0.0f;
        }
        if (!prune) {
            return;
        }
        // End any state whose entity is gone or no longer has the Daze effect.
        List<UUID> stale = null;
        for (final Map.Entry<UUID, State> entry : ACTIVE.entrySet()) {
            final LivingEntity entity = entry.getValue().ref.get();
            if (entity == null || !entity.isAlive() || entity.isRemoved() || !entity.hasEffect(GenericHenshinMod.DAZE)) {
                if (stale == null) {
                    stale = new ArrayList<>();
                }
                stale.add(entry.getKey());
            }
        }
        // Also prune expired re-hit immunity entries (overworld game time).
        if (!IMMUNE_UNTIL.isEmpty()) {
            final long now = event.getServer().overworld().getGameTime();
            // An entry equal to now survives until the next sweep.
            IMMUNE_UNTIL.entrySet().removeIf(e -> e.getValue() < now);
        }
        if (stale == null) {
            return;
        }
        for (final UUID uuid : stale) {
            final State state = ACTIVE.remove(uuid);
            if (state == null) {
                continue;
            }
            final LivingEntity entity = state.ref.get();
            // A collected entity cannot get its NoAi restored. A swept player gets no re-hit
            // window, unlike one ended through endDaze.
            if (state.noAiForced && entity instanceof Mob mob) {
                mob.setNoAi(state.hadNoAi);
                mob.getPersistentData().remove(HAD_NO_AI_KEY);
            }
            if (entity instanceof Player player) {
                clearLieSlow(player);
            }
            GenericHenshinMod.LOGGER.info("Daze: end target={} reason=sweep", entity == null ? "?" : entity.getName().getString());
        }
    }

    /**
     * Steer a launched player toward the fixed flight target: the remaining
     * horizontal distance is spread over the remaining flight ticks, capped at
     * {@link #PLAYER_SPEED_CAP}. Once the flight time is up, horizontal motion
     * is stopped and onDazeTick lands them on ground contact.
     */
    private static void drivePlayerFlight(final State state) {
        if (!(state.ref.get() instanceof Player player)) {
            return;
        }
        final int remaining = state.flightEndTick - player.tickCount;
        if (remaining <= 0) {
            // Flight over: stop horizontal motion.
            Vec3 land = player.getDeltaMovement();
            if (land.x != 0.0 || land.z != 0.0) {
                player.setDeltaMovement(0.0, land.y, 0.0);
                player.hurtMarked = true;
            }
            return;
        }
        // Example: 4 blocks left with 2 ticks remaining asks for 2.0 blocks/tick, which the cap
        // reduces to 1.1.
        double vx = (state.targetX - player.getX()) / remaining; // remaining distance per remaining tick
        double vz = (state.targetZ - player.getZ()) / remaining;
        final double h = Math.sqrt(vx * vx + vz * vz);
        if (h > PLAYER_SPEED_CAP) { // cap the horizontal speed
            vx = vx / h * PLAYER_SPEED_CAP;
            vz = vz / h * PLAYER_SPEED_CAP;
        }
        // Vertical speed is left alone so gravity still shapes the arc.
        player.setDeltaMovement(vx, player.getDeltaMovement().y, vz);
        player.hurtMarked = true;
        player.hasImpulse = true;
        player.fallDistance = 0.0f; // no fall damage builds up during the flight
    }
}
