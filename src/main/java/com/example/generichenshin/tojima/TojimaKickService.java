/*
 * Runs the flying kick as one state record per player in ACTIVE. start checks mask form, cooldown
 * and energy, charges 150 and sets the cooldown before creating the State and playing the jump
 * animation. From then on, onPlayerTick drives everything by counting ticks. A grounded launch
 * happens at tick 2, flip and kick animations play at ticks 16 and 22, and the look-directed
 * velocity is set at tick 23. Hits are checked every tick after 22, and touching the ground after
 * tick 17 switches to the landing phase, which ends the kick 20 ticks later. endNow also stops the
 * animation. cancel, death, logout and server stop only drop the state.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.GenericHenshinMod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * キック技。jump→flip→kick→kickLoop→land のアニメを1つのステートマシンで進める。
 *
 * <p>形態中: エネルギー150消費。CD100tick。
 * 空中で開始した場合は即座に上昇速度 1.09125 を設定。
 * tick2で地上にいれば上昇速度 1.1155 を設定。
 * tick16/tick22 でアニメ flip→kick、tick23 で視線方向の速度を設定、
 * tick40 で kickLoop へ（最大180tick）。tick>22 から毎tickヒット判定（1体1回）。
 * 着地判定: tick>17 かつ onGround → landアニメ →20tickで終了。
 * 水中・エリトラ飛行中・タイムアウトは即時終了。
 */
public final class TojimaKickService {

    private TojimaKickService() {}

    public static final String ANIM_JUMP_FLOOR = "tojima_rider_floor_jump";
    public static final String ANIM_JUMP = "tojima_rider_jump";
    public static final String ANIM_FLIP = "tojima_flip";
    public static final String ANIM_KICK = "tojima_kick";
    public static final String ANIM_KICK_LOOP = "tojima_kick_loop";
    public static final String ANIM_LAND = "tojima_land";

    /** 飛び蹴り状態の最大持続tick。 */
    private static final int TIMEOUT = 60 * 3;
    /** 着地アニメ再生後に終了するまでのtick（1.0秒）。 */
    private static final int LAND_TICKS = 20;

    /**
     * tick counts the airborne phase and stops advancing once landing is set. From then on,
     * landTicks counts up to LAND_TICKS. hit holds the UUIDs already struck during this kick.
     */
    private static final class State {
        int tick;
        boolean landing;
        int landTicks;
        final Set<UUID> hit = new HashSet<>();
    }

    /**
     * Concurrent map from player UUID to the kick in progress; an entry exists only while a kick
     * runs.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    /** 起動。失敗理由のメッセージを返す（表示するものがなければnull）。 */
    public static Component start(ServerPlayer player) {
        try {
            // Outside mask form the request is ignored with no message.
            if (!TojimaMaskService.isMaskForm(player)) return null;
            if (!TojimaEnergy.cooldownReady(player)) {
                return Component.translatable("message.generic_henshin.tojima_cooldown");
            }
            if (!TojimaEnergy.meterReady(player) || !TojimaEnergy.hasEnough(player, TojimaEnergy.KICK_COST)) {
                return Component.translatable("message.generic_henshin.tojima_no_energy");
            }
            // Checked before consume, so pressing again during a kick costs nothing and shows
            // nothing.
            if (ACTIVE.containsKey(player.getUUID())) return null;

            // Energy and cooldown are spent before the state exists, so a kick that is ignored
            // from here on has still been paid for.
            TojimaEnergy.consume(player, TojimaEnergy.KICK_COST);
            TojimaEnergy.applyCooldown(player);
            ACTIVE.put(player.getUUID(), new State());

            // tick0: アニメ再生。空中時のみ上昇速度 1.09125 を設定。
            boolean grounded = player.onGround();
            TojimaMaskController.sendAnimation(player, grounded ? ANIM_JUMP_FLOOR : ANIM_JUMP);
            if (!grounded) {
                Vec3 v = player.getDeltaMovement();
                // Only the vertical speed is replaced; horizontal momentum is kept.
                player.setDeltaMovement(v.x, 1.09125, v.z);
                // Forces the new velocity to be sent to the client.
                player.hurtMarked = true;
            }
            return null;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("TojimaKick.start failed: {}", t.toString());
            // Drops any State already stored, so a half-started kick does not keep ticking.
            ACTIVE.remove(player.getUUID());
            return null;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            State s = ACTIVE.get(player.getUUID());
            if (s == null) return;

            // Leaving mask form or dying ends the kick at once, in either phase.
            if (!TojimaMaskService.isMaskForm(player) || !player.isAlive()) {
                endNow(player);
                return;
            }

            // During landing there are no hits and no movement changes; with LAND_TICKS 20 the
            // kick ends on the 20th landing tick.
            if (s.landing) {
                s.landTicks++;
                if (s.landTicks >= LAND_TICKS) endNow(player);
                return;
            }

            s.tick++;
            // Timeout is 180, so an airborne kick ends at tick 181 at the latest.
            if (player.isUnderWater() || player.isFallFlying() || s.tick > TIMEOUT) {
                endNow(player);
                return;
            }

            // tick2: 飛び蹴り上昇（地上のみ）。
            if (s.tick == 2 && player.onGround()) {
                // Only a player still on the ground at tick 2 is launched here; an airborne start
                // was already launched in start.
                Vec3 v = player.getDeltaMovement();
                player.setDeltaMovement(v.x, 1.1155, v.z);
                player.hurtMarked = true;
                player.serverLevel().sendParticles(ParticleTypes.GUST,
                        player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);
            }
            if (s.tick == 16) {
                TojimaMaskController.sendAnimation(player, ANIM_FLIP);
            }
            if (s.tick == 22) {
                TojimaMaskController.sendAnimation(player, ANIM_KICK);
            }
            if (s.tick == 23) {
                Vec3 look = player.getLookAngle();
                // Any look below 0.5 upward, including looking down, becomes 0.05. This keeps the
                // dive from pointing into the ground.
                double pitchY = look.y < 0.5 ? 0.05 : look.y;
                player.setDeltaMovement(0, 0, 0);
                Vec3 velocity = new Vec3(look.x * 0.1, pitchY * 0.04, look.z * 0.1);
                // The total factor is 20 * 0.97 = 19.4. Looking straight along +X gives x 1.94 and
                // y 0.05 * 0.04 * 19.4, about 0.039.
                player.setDeltaMovement(velocity.scale(20.0).scale(0.97));
                player.hurtMarked = true;
            }
            if (s.tick == 40) {
                TojimaMaskController.sendAnimation(player, ANIM_KICK_LOOP);
            }

            // ヒット判定（tick>22から毎tick）。
            if (s.tick > 22) {
                // Hits start at tick 23, the same tick the kick velocity is set.
                doHit(player, s);
            }

            // 着地: tick>17 以降で onGround → landアニメ。
            if (s.tick > 17 && player.onGround()) {
                // Landing can trigger from tick 18, before the kick itself. A player who never
                // left the ground lands at tick 18 without striking anything.
                s.landing = true;
                TojimaMaskController.sendAnimation(player, ANIM_LAND);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void doHit(ServerPlayer player, State s) {
        // Grows the player's box by 1.5 blocks on every side.
        AABB box = player.getBoundingBox().inflate(1.5, 1.5, 1.5);
        // Excludes the kicker, dead entities and players in creative mode.
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive()
                        && !(e instanceof Player p && p.isCreative()));
        for (LivingEntity target : targets) {
            // add returns false for a UUID already present, so each target is struck at most once
            // per kick.
            if (!s.hit.add(target.getUUID())) continue; // 1体1回
            // Powered hits roll 8 to 20 and also add and reset the kicker's fall distance.
            TojimaDamage.applyHit(player, target, true);
        }
    }

    private static void endNow(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
        // Unlike cancel and the event handlers, endNow also stops the animation.
        TojimaMaskController.stopAnimation(player);
    }

    public static void cancel(UUID uuid) {
        // Drops the state without stopping the animation.
        if (uuid != null) ACTIVE.remove(uuid);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death ends the kick even if the next tick handler never runs for this player.
        if (event.getEntity() instanceof ServerPlayer sp) ACTIVE.remove(sp.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout removes the entry so ACTIVE does not keep UUIDs of players who left.
        ACTIVE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // サーバー停止時にすべてクリアする。
        ACTIVE.clear();
    }
}
