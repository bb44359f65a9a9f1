/*
 * Tracks how high each player jumps and turns that height into a hit chance, shockwave rings under
 * struck targets, and block dust on landing. onPlayerTick records the peak Y while airborne,
 * except during creative flight or elytra gliding. On landing it turns that peak into a held
 * height and, 40 ticks later, resets the per-jump flags; currentHeight, inSmashWindow and
 * canTrigger read this shared state. triggerOnHit spawns a ring under a standing target at once,
 * or queues an airborne one for onServerTick to resolve. All state sits in static concurrent maps
 * keyed by UUID; clear and clearAll reset the per-player maps but not PENDING.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 战斗跳砸：按起跳高度触发冲击环与落地粒子。
 *  - 高度：空中记录峰值 Y，落地后保持一段时间；magicChance 按高度给出概率。
 *  - 触发（站立目标）：立即 levelEvent 2013。
 *  - 触发（空中目标）：入队 pending，目标落地（或死亡/超时）时出环。
 *  - 落地：蓄力高度≥2 发方块粒子。
 */
public final class CombatJumpSmash {

    /**
     * Height in blocks that arms an airborne jump in currentHeight and that a landed jump must
     * reach before armed dust fires in onPlayerTick.
     */
    public static final float FALL_THRESHOLD = 2.0f;
    // 冲击环特效数据（levelEvent 2013）。
    private static final int SMASH_PARTICLE_DATA = 750;

    // 落地后高度保持 2 秒（40 tick），过时 currentHeight→0。
    private static final long HEIGHT_HOLD_TICKS = 40L;

    // 落地粉尘挂起 3 秒（60 tick）后超时。
    private static final long TIMEOUT_TICKS = 60L;
    /**
     * Highest Y seen during the current airborne stretch; onPlayerTick removes it on landing and
     * while the player is flying or gliding.
     */
    private static final Map<UUID, Double> PEAK_Y = new ConcurrentHashMap<>();
    /**
     * Height of the last completed jump (peak minus landing Y), kept until HEIGHT_HOLD_TICKS pass.
     */
    private static final Map<UUID, Float> LANDED_PEAK = new ConcurrentHashMap<>();
    /**
     * Player tickCount at landing, compared against the player's own tickCount rather than server
     * ticks.
     */
    private static final Map<UUID, Long> LANDED_AT = new ConcurrentHashMap<>();
    /**
     * Player tickCount when landing dust was armed mid-air; removed on landing or after
     * TIMEOUT_TICKS.
     */
    private static final Map<UUID, Long> ARMED = new ConcurrentHashMap<>();
    /**
     * add() returns true only on the first airborne tick, which onPlayerTick uses to detect a new
     * jump.
     */
    private static final Set<UUID> AIRBORNE = ConcurrentHashMap.newKeySet();
    // 每次起跳时清零：一跳一发。markConsumed 置位。
    private static final Set<UUID> CONSUMED = ConcurrentHashMap.newKeySet();

    // 空中命中靶落地后的 pending 击发。
    private static final long PENDING_TIMEOUT_TICKS = 100L;
    /**
     * When this many targets are queued, triggerOnHit fires the ring immediately instead of
     * queuing.
     */
    private static final int MAX_PENDING = 64;
    // 空中计算高度时向下探测地面的深度。
    private static final int GROUND_PROBE_DEPTH = 32;
    /**
     * Gap below the bounding box probed by isStanding, so a target hovering up to 0.08 blocks over
     * a collidable block counts as standing.
     */
    private static final double STANDING_EPS = 0.08;

    /**
     * Keyed by target UUID, so a second hit on the same airborne target replaces its earlier
     * height, deadline and mode.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    // 本次跳跃在空中已达到触发高度的玩家。
    private static final Set<UUID> AIR_ARMED = ConcurrentHashMap.newKeySet();

    private CombatJumpSmash() {}

    /**
     * Heights below 2 give 0; otherwise the denominator is 7 minus (floor(height) minus 2), capped
     * at a chance of 1/3. For example, 2.5 gives 1/7, 4.9 gives 1/5, and 6.0 or more gives 1/3.
     */
    public static float magicChance(float height) {
        if (height < 2.0f) return 0.0f;
        int idx = Mth.floor(height) - 2;
        if (idx < 0) idx = 0;
        int denom = 7 - idx;
        return denom <= 3 ? 0.33333334f : 1.0f / (float) denom;
    }

    /**
     * In the air, height is peak Y minus the top of the first collidable block within 32 blocks
     * below the feet. With no ground it is peak minus current Y, and before any peak is recorded
     * it is fallDistance; a peak of 70.0 over a slab top at 64.5 gives 5.5. On the ground it
     * returns the held landed height, or 0. Reaching FALL_THRESHOLD mid-air adds the player to
     * AIR_ARMED, which sets the mode label used by triggerOnHit.
     */
    public static float currentHeight(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!player.onGround()) {
            Double peak = PEAK_Y.get(id);
            if (peak == null) return Math.max(0.0f, player.fallDistance);
            Double ground = player.level() instanceof ServerLevel lvl
                    ? groundTopY(lvl, player.getX(), player.getBoundingBox().minY, player.getZ(), GROUND_PROBE_DEPTH) : null;
            float h = (float) Math.max(0.0, ground == null ? peak - player.getY() : peak - ground);
            if (h >= FALL_THRESHOLD) AIR_ARMED.add(id);
            return h;
        }
        Float held = LANDED_PEAK.get(id);
        return held == null ? 0.0f : held;
    }

    public static boolean inSmashWindow(ServerPlayer player) {
        if (player == null) return false;
        // Any airborne moment is inside the window; on the ground only the 40 ticks after a
        // recorded landing are.
        if (!player.onGround()) return true;
        Long landedAt = LANDED_AT.get(player.getUUID());
        return landedAt != null && (player.tickCount - landedAt) <= HEIGHT_HOLD_TICKS;
    }

    public static boolean isConsumed(ServerPlayer player) {
        return player != null && CONSUMED.contains(player.getUUID());
    }

    public static boolean canTrigger(ServerPlayer player) {
        return player != null && inSmashWindow(player) && !CONSUMED.contains(player.getUUID());
    }

    // 同一次起跳的冲击环只发一次。
    public static void markConsumed(ServerPlayer player) {
        if (player != null) CONSUMED.add(player.getUUID());
    }

    /**
     * Returns false only when no collidable block lies within 8 blocks below the target's feet;
     * mode appears only in the log.
     */
    public static boolean spawnSmashRing(ServerLevel level, LivingEntity target, float height, String mode) {
        if (level == null || target == null) return false;
        // 以脚下 8 格内第一个实心方块为中心，触发 levelEvent 2013。
        BlockPos ground = probeGround(level, target.getX(), target.getY(), target.getZ());
        if (ground == null) {
            GenericHenshinMod.LOGGER.info("JumpSmash: skip (no-ground-below) height={} target={}",
                    String.format("%.2f", height), target.getName().getString());
            return false;
        }
        level.levelEvent(null, 2013, ground, SMASH_PARTICLE_DATA);
        GenericHenshinMod.LOGGER.info("JumpSmash: ring ({}) at {} height={} data={} target={}",
                mode, ground.toShortString(), String.format("%.2f", height),
                SMASH_PARTICLE_DATA, target.getName().getString());
        return true;
    }

    // 从 y 向下找第一个有碰撞箱的方块，返回其顶面 Y（自定义碰撞箱准确）。
    private static Double groundTopY(ServerLevel level, double x, double y, double z, int maxDepth) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        for (int d = 0; d <= maxDepth; d++) {
            m.set(bx, by - d, bz);
            BlockState st = level.getBlockState(m);
            if (st.isAir()) continue;
            VoxelShape shape = st.getCollisionShape(level, m);
            if (!shape.isEmpty()) return m.getY() + shape.max(Direction.Axis.Y);
        }
        return null;
    }

    // 冲击环定位：从 y 向下 8 格内找第一个有碰撞箱的方块，返回其格位。
    private static BlockPos probeGround(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        for (int d = 0; d <= 8; d++) {
            m.set(bx, by - d, bz);
            BlockState st = level.getBlockState(m);
            if (st.isAir()) continue;
            if (!st.getCollisionShape(level, m).isEmpty()) return m.immutable();
        }
        return null;
    }


    /**
     * A grounded player gets dust immediately at the given height. An airborne one is only armed,
     * and onPlayerTick later emits dust using the measured landed height, and only if that reaches
     * FALL_THRESHOLD.
     */
    public static void armOrDustNow(ServerPlayer player, float height) {
        if (player == null) return;
        if (player.onGround()) {
            emitLandingDust(player, height);
        } else {
            // Re-arming overwrites the timestamp, which restarts the 60-tick timeout.
            ARMED.put(player.getUUID(), (long) player.tickCount);
        }
    }

    // 站立判定：onGround 为真，或紧贴脚下有碰撞箱。
    public static boolean isStanding(LivingEntity e) {
        if (e == null) return false;
        if (e.onGround()) return true;
        BlockPos under = BlockPos.containing(e.getX(), e.getBoundingBox().minY - STANDING_EPS, e.getZ());
        return !e.level().getBlockState(under).getCollisionShape(e.level(), under).isEmpty();
    }

    // 站立目标立即出环；空中目标入队，落地时出环。
    public static boolean triggerOnHit(ServerPlayer player, LivingEntity target, float height) {
        if (target == null || !(target.level() instanceof ServerLevel lvl)) return false;
        // The label comes from AIR_ARMED at hit time and only feeds the log lines.
        String mode = (player != null && AIR_ARMED.contains(player.getUUID())) ? "air-first-hit" : "ground-first-hit";
        if (isStanding(target)) return spawnSmashRing(lvl, target, height, mode);
        if (PENDING.size() >= MAX_PENDING) {
            GenericHenshinMod.LOGGER.info("JumpSmash: pending full({}), fire now target={}", PENDING.size(), target.getName().getString());
            return spawnSmashRing(lvl, target, height, mode);
        }
        // Deadline is on the server tick clock that onServerTick receives; with no player it is
        // Long.MAX_VALUE, so the entry waits for landing or death.
        long deadline = player == null ? Long.MAX_VALUE : player.server.getTickCount() + PENDING_TIMEOUT_TICKS;
        PENDING.put(target.getUUID(), new Pending(target, height, deadline, mode));
        GenericHenshinMod.LOGGER.info("JumpSmash: ring queued (airborne target) height={} target={} at {}",
                String.format("%.2f", height), target.getName().getString(),
                BlockPos.containing(target.getX(), target.getY(), target.getZ()).toShortString());
        return true;
    }

    // 每 tick：空中命中的 pending 靶落地（或死亡/超时）时立即出环。
    public static void onServerTick(int tick) {
        if (PENDING.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator(); it.hasNext();) {
            Pending p = it.next().getValue();
            boolean remove = false;
            try {
                LivingEntity e = p.target;
                boolean dead = e == null || e.isRemoved() || !e.isAlive();
                boolean expired = tick >= p.deadline;
                if (dead || expired || isStanding(e)) {
                    remove = true;
                    if (e != null && e.level() instanceof ServerLevel lvl) {
                        GenericHenshinMod.LOGGER.info("JumpSmash: ring on landing ({}) height={} target={}",
                                dead ? "dead" : expired ? "timeout" : "landed",
                                String.format("%.2f", p.height), e.getName().getString());
                        spawnSmashRing(lvl, e, p.height, p.mode);
                    }
                }
            } catch (Throwable ignored) { remove = true; }
            if (remove) it.remove();
        }
    }

    /**
     * Holds the entity reference itself so onServerTick can check its position and life state
     * directly.
     */
    private static final class Pending {
        final LivingEntity target; final float height; final long deadline; final String mode;
        Pending(LivingEntity t, float h, long d, String mode) { this.target = t; this.height = h; this.deadline = d; this.mode = mode; }
    }

    public static void logLowHeight(ServerPlayer player, float height) {
        GenericHenshinMod.LOGGER.info("JumpSmash: skip (low-height) height={} player={}",
                String.format("%.2f", height), player.getName().getString());
    }

    /**
     * Order matters: the arm timeout is checked first; the airborne branch returns early; and on
     * landing the peak becomes the held height before ARMED is checked, so dust uses this jump's
     * height.
     */
    public static void onPlayerTick(ServerPlayer player) {
        UUID id = player.getUUID();
        Long armed = ARMED.get(id);
        if (armed != null && (player.tickCount - armed) > TIMEOUT_TICKS) {
            ARMED.remove(id);
            GenericHenshinMod.LOGGER.debug("JumpSmash: landing dust timeout(3s) for {}", player.getName().getString());
        }

        if (!player.onGround()) {
            // The first airborne tick after being grounded starts a new jump and wipes the
            // previous jump's peak, flags and held height.
            if (AIRBORNE.add(id)) { PEAK_Y.remove(id); CONSUMED.remove(id); AIR_ARMED.remove(id); LANDED_PEAK.remove(id); LANDED_AT.remove(id); }
            boolean exempt = player.getAbilities().flying || player.isFallFlying();
            // Flying or gliding drops the peak, so those flights leave no landed height; otherwise
            // merge keeps the highest Y.
            if (exempt) PEAK_Y.remove(id); else PEAK_Y.merge(id, player.getY(), Math::max);
            return;
        }
        AIRBORNE.remove(id);
        Double started = PEAK_Y.remove(id);
        if (started != null) {
            // Floored at 0; for example, a peak of 72.0 and landing at 68.0 gives 4.0.
            LANDED_PEAK.put(id, (float) Math.max(0.0, started - player.getY()));
            LANDED_AT.put(id, (long) player.tickCount);
        }
        if (ARMED.remove(id) != null) {
            Float peak = LANDED_PEAK.get(id);
            float h = peak == null ? 0.0f : peak;
            if (h >= FALL_THRESHOLD) emitLandingDust(player, h);
        }
        Long landedAt = LANDED_AT.get(id);
        // After 40 grounded ticks the held height and per-jump flags reset, so another smash needs
        // a new jump.
        if (landedAt != null && (player.tickCount - landedAt) > HEIGHT_HOLD_TICKS) {
            LANDED_PEAK.remove(id); LANDED_AT.remove(id); CONSUMED.remove(id); AIR_ARMED.remove(id);
        }
    }

    /**
     * Removes this UUID from every per-player map; PENDING is keyed by target and is left as is.
     */
    public static void clear(UUID id) {
        if (id == null) return;
        ARMED.remove(id); PEAK_Y.remove(id); LANDED_PEAK.remove(id); LANDED_AT.remove(id); AIRBORNE.remove(id); CONSUMED.remove(id); AIR_ARMED.remove(id);
    }

    public static void clearAll() { ARMED.clear(); PEAK_Y.clear(); LANDED_PEAK.clear(); LANDED_AT.clear(); AIRBORNE.clear(); CONSUMED.clear(); AIR_ARMED.clear(); }

    /**
     * Uses the block under the feet, falling back to the block below the player's position when
     * that is air; no dust if both are air. The count is 50 per block of height, clamped to
     * 0..200: 2.5 gives 125, and 4 or more gives 200.
     */
    private static void emitLandingDust(ServerPlayer player, float height) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos source = player.getOnPos();
        BlockState ground = level.getBlockState(source);
        if (ground.isAir()) { source = player.blockPosition().below(); ground = level.getBlockState(source); }
        if (ground.isAir()) return;

        Vec3 center = source.getCenter().add(0.0, 0.5, 0.0);
        int count = (int) Mth.clamp(50.0f * height, 0.0f, 200.0f);
        if (count <= 0) return;
        GenericHenshinMod.LOGGER.info("JumpSmash: landing dust height={} count={} block={}",
                String.format("%.2f", height), count, ground.getBlock());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), center.x, center.y, center.z, count, 0.3, 0.3, 0.3, 0.15);
    }
}
