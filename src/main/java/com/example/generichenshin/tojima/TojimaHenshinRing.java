/*
 * Draws a two-ring particle effect around a transforming player for a short time. start stores the
 * player in ACTIVE with tick 0 and draws the first frame. Each server tick, onPlayerTick advances
 * the counter and redraws. The effect stops when the player leaves mask form, dies, or passes
 * DURATION, when cancel is called, and on logout or server stop. ACTIVE is the only shared state
 * and is a concurrent map keyed by UUID. Each ring lies in a vertical plane spanned by the side
 * vector and world up, set just in front of the player's waist, so it faces the player's
 * horizontal look.
 */
package com.example.generichenshin.tojima;

import com.kelco.kamenridercraft.particle.ModParticles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 変身時のリング演出。プレイヤーの腰の高さ・やや前方に、白・赤の2重の
 * 回転リングを出す。白い外リングは1tickあたり18度回転し、赤い内リングは
 * その -1.25 倍で逆回転する。
 * 持続中は毎tick描画し、マスク形態でなくなる／死亡／満了／キャンセルのいずれかで終了する。
 */
public final class TojimaHenshinRing {

    private TojimaHenshinRing() {}

    /** 持続時間（tick）。 */
    private static final int DURATION = 40;

    /** 足元からのリング中心の高さ。 */
    private static final double WAIST_HEIGHT = 0.85;

    /** 前方へのオフセット。 */
    private static final double FORWARD_OFFSET = 0.35;

    /** 外リング・内リングの半径。 */
    private static final double OUTER_RADIUS = 0.85;
    private static final double INNER_RADIUS = 0.55;

    /**
     * 18 degrees per tick is one full turn every 20 ticks, so the outer ring turns twice over the
     * 40-tick duration.
     */
    private static final float OUTER_SPIN_DEG_PER_TICK = 18.0F;

    /** 内リングの角度の倍率（外リングの -1.25 倍で逆回転）。 */
    private static final double INNER_SPIN_MULTIPLIER = -1.25;

    /**
     * Six points per ring are spaced 60 degrees apart.
     */
    private static final int OUTER_COUNT = 6;
    private static final int INNER_COUNT = 6;

    /** ServerPlayer UUID → 経過tick（持続中だけ存在）。 */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

    /** リング開始。 */
    public static void start(ServerPlayer player) {
        try {
            if (player == null) return;
            // Starting again while a ring is already running resets it to tick 0.
            ACTIVE.put(player.getUUID(), 0);
            spawnRing(player, 0);
        } catch (Throwable ignored) {
        }
    }

    /** 即時キャンセル。 */
    public static void cancel(UUID uuid) {
        // Only stops future frames; particles already sent are not affected.
        if (uuid != null) ACTIVE.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            Integer tick = ACTIVE.get(player.getUUID());
            // No entry means this player has no ring running.
            if (tick == null) return;
            // マスク形態でなくなった／死んだ／満了 のいずれかで終了。
            if (!TojimaMaskService.isMaskForm(player) || !player.isAlive()) {
                ACTIVE.remove(player.getUUID());
                return;
            }
            // Frames 1 to 40 are drawn here and 41 ends the ring, so together with start's frame 0
            // there are 41 frames.
            int next = tick + 1;
            if (next > DURATION) {
                ACTIVE.remove(player.getUUID());
                return;
            }
            ACTIVE.put(player.getUUID(), next);
            spawnRing(player, next);
        } catch (Throwable ignored) {
        }
    }

    private static void spawnRing(ServerPlayer player, int tick) {
        ServerLevel level = player.serverLevel();

        // The ring follows the current look every frame, so it turns with the player.
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no horizontal direction, so +Z is used to
        // avoid normalising a zero vector.
        Vec3 forward = horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : horizontal.normalize();
        // forward rotated 90 degrees about the vertical axis, giving the ring's horizontal axis.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // Example: a player at y 64 facing +Z gives a centre at y 64.85, 0.35 blocks ahead.
        Vec3 ringCenter = new Vec3(player.getX(), player.getY() + WAIST_HEIGHT, player.getZ()).add(forward.scale(FORWARD_OFFSET));

        double outerPhase = Math.toRadians(OUTER_SPIN_DEG_PER_TICK * tick);
        double angleStep = Math.PI * 2.0 / OUTER_COUNT;
        for (int i = 0; i < OUTER_COUNT; i++) {
            // At tick 0 the points sit at 0, 60, 120 degrees and so on. At tick 1 all of them
            // shift by 18.
            double angle = outerPhase + angleStep * i;
            Vec3 point = ringCenter
                    .add(side.scale(Math.cos(angle) * OUTER_RADIUS))
                    .add(0, Math.sin(angle) * OUTER_RADIUS, 0);
            // One particle at the exact point, with no spread and speed 0.
            level.sendParticles((SimpleParticleType) ModParticles.WHITE_SPARK_PARTICLES.get(), point.x, point.y, point.z, 1, 0, 0, 0, 0.0D);
        }

        // 内リング：赤・外リングの -1.25 倍の角度で逆回転。
        double innerPhase = Math.toRadians(OUTER_SPIN_DEG_PER_TICK * tick) * INNER_SPIN_MULTIPLIER;
        double innerAngleStep = Math.PI * 2.0 / INNER_COUNT;
        for (int i = 0; i < INNER_COUNT; i++) {
            double angle = innerPhase + innerAngleStep * i;
            Vec3 point = ringCenter
                    .add(side.scale(Math.cos(angle) * INNER_RADIUS))
                    .add(0, Math.sin(angle) * INNER_RADIUS, 0);
            level.sendParticles((SimpleParticleType) ModParticles.RED_SPARK_PARTICLES.get(), point.x, point.y, point.z, 1, 0, 0, 0, 0.0D);
        }

        // 4tickごとに中央へ白粒子を散らす。
        if (tick % 4 == 0) {
            // This runs on ticks 0, 4, ..., 40: two particles with a 0.05 spread.
            level.sendParticles((SimpleParticleType) ModParticles.WHITE_SPARK_PARTICLES.get(), ringCenter.x, ringCenter.y, ringCenter.z, 2, 0.05, 0.05, 0.05, 0.0D);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death also ends the ring here, so no stale entry is left if the next tick never arrives.
        if (event.getEntity() instanceof ServerPlayer sp) ACTIVE.remove(sp.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the entry so ACTIVE does not keep UUIDs of players who left.
        ACTIVE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // サーバー停止時にすべてクリアする。
        ACTIVE.clear();
    }
}
