package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.vfx.GhExplosionHelper;
import com.example.generichenshin.vfx.GhVfxManager;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Arms a delayed explosion mark when an 'EXPLODE' (KRC) or FAIZ explode-mark
 * effect is applied, and fires it at the death position (+2 Y) once the
 * remaining delay has run out after the entity died.
 *
 * Flow:
 *   - Death, or application to a target already dead: armFromEffect → ARMED
 *   - Alive tick: decrement remaining ticks + emit explosion particle
 *   - Death: caster resolution → countdown → explode
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class DelayedExplodeOnDeath {

    private DelayedExplodeOnDeath() {}
    private static final int MAX_DELAY_TICKS = 200; // cap: 10 seconds
    private static final int MAX_ARMED = 512;

    /** Emit explosion particles every N ticks while mark is armed */
    private static final int PARTICLE_INTERVAL = 4;

    // ── Effect detection ────────────────────────────────────────────────

    public static boolean isExplodeEffect(MobEffectInstance inst) {
        if (inst == null) return false;
        Holder<MobEffect> eff = inst.getEffect();
        return same(eff, EffectCore.EXPLODE)
            || same(eff, GenericHenshinMod.FAIZ_EXPLODE_MARK);
    }

    // ── Arming (single path) ────────────────────────────────────────────

    public static void armFromEffect(LivingEntity target, MobEffectInstance inst) {
        if (target == null || inst == null) return;
        // Players are never armed.
        if (target instanceof Player) return;
        try {
            if (!(target.level() instanceof ServerLevel sl) || sl.isClientSide()) return;

            Holder<MobEffect> eff = inst.getEffect();
            Map<UUID, Armed> armedMap;
            Kind kind;
            if (same(eff, EffectCore.EXPLODE)) {
                armedMap = ARMED_KRC;
                kind = Kind.KRC;
            } else if (same(eff, GenericHenshinMod.FAIZ_EXPLODE_MARK)) {
                armedMap = ARMED_FAIZ;
                kind = Kind.FAIZ;
            } else {
                return;
            }
            // Once 512 marks of this kind are held, new arms are dropped, including refreshes of a
            // target already in the map.
            if (armedMap.size() >= MAX_ARMED) return;

            // Clamp to 1..200 ticks: a duration of 0 still gives 1 tick, and 600 gives 200.
            int delay = Math.max(1, Math.min(inst.getDuration(), MAX_DELAY_TICKS));
            Armed armed = new Armed(target, sl, kind, delay, inst.getAmplifier());
            // Replaces any earlier mark for the same entity, which restarts the countdown and
            // clears any captured death position and caster.
            armedMap.put(target.getUUID(), armed);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("DelayedExplode: armed {} {}t amp={} alive={} target={}",
                        kind, delay, inst.getAmplifier(), target.isAlive(), target.getName().getString());
            }
        } catch (Throwable ignored) {}
    }

    // ── Death hook — arms marks that were not armed yet ─────────────────

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity target = e.getEntity();
        // Only arms marks that are not already held, so a countdown running since the effect was
        // applied is not restarted on death.
        if (target == null || (target instanceof Player) || target.level().isClientSide()) return;
        if (!(target.level() instanceof ServerLevel)) return;

        // A mark on its last tick has just exploded by itself (and maybe killed the target): not again.
        MobEffectInstance krcInst = target.getEffect(EffectCore.EXPLODE);
        if (krcInst != null && krcInst.getDuration() > 1 && !ARMED_KRC.containsKey(target.getUUID())) {
            armFromEffect(target, krcInst);
        }

        MobEffectInstance faizInst = target.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK);
        if (faizInst != null && faizInst.getDuration() > 1 && !ARMED_FAIZ.containsKey(target.getUUID())) {
            armFromEffect(target, faizInst);
        }
    }

    /** A mark put on a target that is already dead (after a killing stab) missed onDeath: arm it now. */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added e) {
        if (!e.getEntity().isAlive() && isExplodeEffect(e.getEffectInstance())) armFromEffect(e.getEntity(), e.getEffectInstance());
    }

    // ── Server tick ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (ARMED_KRC.isEmpty() && ARMED_FAIZ.isEmpty()) return;
        tick(ARMED_KRC,  Kind.KRC,  EffectCore.EXPLODE);
        tick(ARMED_FAIZ, Kind.FAIZ, GenericHenshinMod.FAIZ_EXPLODE_MARK);
    }

    private enum Kind { KRC, FAIZ }

    /**
     * Keyed by entity UUID, so each entity holds at most one KRC mark. The FAIZ map is separate,
     * so one entity can carry both kinds.
     */
    private static final Map<UUID, Armed> ARMED_KRC  = new ConcurrentHashMap<>();

    private static final Map<UUID, Armed> ARMED_FAIZ = new ConcurrentHashMap<>();

    private static final class Armed {
        final LivingEntity entity;
        final ServerLevel level;
        final Kind kind;
        final int amplifier;
        int remaining;
        UUID caster;
        /** Death position captured by takeover — used instead of entity's final coords. */
        Vec3 deathPos;

        Armed(LivingEntity entity, ServerLevel level, Kind kind, int remaining, int amplifier) {
            this.entity = entity;
            this.level = level;
            this.kind = kind;
            this.remaining = remaining;
            this.amplifier = amplifier;
        }

        /**
         * Called once when we detect the entity has died.
         * Resolves caster from ExplodeCasterRegistry + LastHurtByMob
         * and clears the original effect.
         */
        void onDeathDetected() {
            this.deathPos = new Vec3(entity.getX(), entity.getY(), entity.getZ());
            // Resolve caster: check registry first, then lastHurtBy
            this.caster = resolveCaster(entity);
            // Consume registry + clear effect
            try {
                ExplodeCasterRegistry.remove(entity.getUUID());
                entity.removeEffect(kind == Kind.KRC ? EffectCore.EXPLODE : GenericHenshinMod.FAIZ_EXPLODE_MARK);
            } catch (Throwable ignored) {}
        }

        /** Emit explosion particle VFX at the death position, or at the entity while alive */
        void emitParticle() {
            // For example, a 0.6-wide, 1.95-tall mob gives r = 2.55. Particles sit at 55% of its
            // height.
            double r = entity.getBbWidth() + entity.getBbHeight();
            if (deathPos != null) {
                GhVfxManager.spawnPersist(level, deathPos.x, deathPos.y + entity.getBbHeight() * 0.55, deathPos.z, r);
            } else {
                GhVfxManager.spawnPersist(level, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), r);
            }
        }
    }

    // ── Tick loop ───────────────────────────────────────────────────────

    private static void tick(Map<UUID, Armed> armedMap, Kind expectedKind, Holder<MobEffect> ourEffect) {
        if (armedMap.isEmpty()) return;
        Iterator<Map.Entry<UUID, Armed>> it = armedMap.entrySet().iterator();
        while (it.hasNext()) {
            Armed a = it.next().getValue();
            try {
                // A removed entity counts as dead, so it takes the death path and explodes at its
                // last position.
                boolean alive = a.entity.isAlive() && !a.entity.isRemoved();

                if (alive) {
                    // Our effect was removed externally?
                    if (a.entity.getEffect(ourEffect) == null) {
                        it.remove();
                        continue;
                    }
                    // If the countdown runs out while the entity still lives, the mark is dropped
                    // without exploding. For example, a 100-tick mark on an entity that dies at
                    // tick 60 fires 40 ticks later at the death spot.
                    if (a.remaining <= 0) { it.remove(); continue; }
                } else {
                    // Entity just died — capture death position + resolve caster.
                    if (a.deathPos == null) {
                        a.onDeathDetected();
                        GenericHenshinMod.LOGGER.info(
                                "DelayedExplode: death-takeover {} {}t left @ ({},{},{}) amp={} caster={} target={}",
                                expectedKind, a.remaining,
                                (int) a.deathPos.x, (int) (a.deathPos.y + 2.0), (int) a.deathPos.z,
                                a.amplifier, a.caster, a.entity.getName().getString());
                    }
                    // A mark that was already at 0 when death was detected fires on that same
                    // tick.
                    if (a.remaining <= 0) {
                        it.remove();
                        double cx = a.deathPos.x;
                        double cy = a.deathPos.y + 2.0;
                        double cz = a.deathPos.z;
                        BlockPos center = BlockPos.containing(cx, cy, cz);
                        // If the chunk is not loaded, the mark is consumed without exploding.
                        if (!a.level.isLoaded(center)) {
                            GenericHenshinMod.LOGGER.info(
                                    "DelayedExplode: skip {} (chunk not loaded) @ {}",
                                    expectedKind, center.toShortString());
                            continue;
                        }
                        explode(a.level, expectedKind, cx, cy, cz, a.amplifier, a.caster, "fired-on-death");
                        continue;
                    }
                }

                // Emit explosion indicator particle (both alive and death countdown)
                if (a.remaining > 0) {
                    // Particles appear on multiples of 4 while counting down. From 10 ticks, they
                    // appear at 8 and 4, but not at 0.
                    if (a.remaining % PARTICLE_INTERVAL == 0) {
                        a.emitParticle();
                    }
                    a.remaining--;
                }
            } catch (Throwable ignored) {
                // Any failure while handling a mark drops that mark.
                it.remove();
            }
        }
    }

    private static void explode(ServerLevel level, Kind kind,
                                double x, double y, double z,
                                int amplifier, UUID caster, String reason) {
        // Arguments are: no block destruction, entities are damaged, knockback is 1.5. The caster
        // UUID is passed only when one was resolved.
        SimpleExplosionDamageCalculator damage = caster != null
                ? new NoSelfExplosionDamageCalculator(false, true, Optional.of(1.5f), caster)
                : new SimpleExplosionDamageCalculator(false, true, Optional.of(1.5f), Optional.empty());
        // The damage source has no direct or causing entity.
        DamageSource src = level.damageSources().explosion(null, null);

        // Amplifiers of 255 and above skip this damage calculator and pass true instead of false.
        if (amplifier < 255) {
            GhExplosionHelper.explodeFancy(level, null, src, damage, x, y, z, amplifier, false, Level.ExplosionInteraction.MOB);
        } else {
            GhExplosionHelper.explodeFancy(level, null, src, null, x, y, z, amplifier, true,  Level.ExplosionInteraction.MOB);
        }

        GenericHenshinMod.LOGGER.info("DelayedExplode: {} {} amp={} @ ({},{},{})", 
                reason, kind, amplifier, (int)x, (int)y, (int)z);
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    /**
     * Resolve the caster behind this explosion mark.
     * 1. Check ExplodeCasterRegistry (per-entity UUID match)
     * 2. Fall back to LivingEntity.getLastHurtByMob() (most recent attacker)
     */
    private static UUID resolveCaster(LivingEntity entity) {
        try {
            // A registry entry takes precedence over the last attacker.
            UUID fromRegistry = ExplodeCasterRegistry.get(entity.getUUID());
            if (fromRegistry != null) return fromRegistry;
        } catch (Throwable ignored) {}
        try {
            LivingEntity lastHurt = entity.getLastHurtByMob();
            // Self-inflicted hurt is not treated as a caster.
            if (lastHurt != null && lastHurt != entity) {
                return lastHurt.getUUID();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Holders match by identity or by the same underlying effect. A holder that throws when
     * unwrapped counts as no match.
     */
    private static boolean same(Holder<MobEffect> a, Holder<MobEffect> b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        try { return a.value() == b.value(); } catch (Throwable t) { return false; }
    }
}
