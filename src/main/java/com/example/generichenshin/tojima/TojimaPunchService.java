/*
 * Runs the mask-form punch as a per-player timeline on the server. start checks mask form,
 * cooldown and energy, spends PUNCH_COST, starts the cooldown and stores a fresh State. The tick
 * handler then advances that state: a ground jump at tick 3, the flip at 7, the punch animation at
 * 17, a dash along the look direction at 21 and hit checks on each tick after 22. Touching ground
 * after tick 17 starts a landing phase that ends the run after LAND_TICKS. Leaving mask form,
 * dying, being underwater, elytra flight or passing TIMEOUT ends the run at once.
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

public final class TojimaPunchService {

    private TojimaPunchService() {
    }

    public static final String ANIM_JUMP_FLOOR = "tojima_rider_floor_jump";
    public static final String ANIM_JUMP = "tojima_rider_jump";
    public static final String ANIM_FLIP = "tojima_flip";
    public static final String ANIM_PUNCH = "tojima_punch";
    public static final String ANIM_PUNCH_LOOP = "tojima_punch_loop";
    public static final String ANIM_LAND = "tojima_land";

    /**
     * Limit on the airborne phase, about ten seconds at 20 ticks per second.
     */
    private static final int TIMEOUT = 200;
    private static final int LAND_TICKS = 20;

    /**
     * An entry marks a punch in progress and blocks a second start.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    /**
     * tick counts airborne ticks from 1, and once landing is set only landTicks advances. hit
     * holds every target already damaged, so each is struck once per punch.
     */
    private static final class State {
        private int tick;
        private boolean landing;
        private int landTicks;
        private final Set<UUID> hit = new HashSet<>();
    }

    public static Component start(ServerPlayer player) {
        // A cooldown message takes precedence over an energy message. A press during a running
        // punch returns null before any energy is spent.
        try {
        if (!TojimaMaskService.isMaskForm(player)) return null;
        if (!TojimaEnergy.cooldownReady(player)) {
            return Component.translatable("message.generic_henshin.tojima_cooldown");
        }
        if (!TojimaEnergy.meterReady(player)
                || !TojimaEnergy.hasEnough(player, TojimaEnergy.PUNCH_COST)) {
            return Component.translatable("message.generic_henshin.tojima_no_energy");
        }
        if (ACTIVE.containsKey(player.getUUID())) return null;

        TojimaEnergy.consume(player, TojimaEnergy.PUNCH_COST);
        TojimaEnergy.applyCooldown(player);
        ACTIVE.put(player.getUUID(), new State());

        // From the ground, the floor-jump animation plays and the lift waits for tick 3. In the
        // air, the player is launched upward at once and horizontal motion is kept.
        boolean onGround = player.onGround();
        TojimaMaskController.sendAnimation(player, onGround ? ANIM_JUMP_FLOOR : ANIM_JUMP);
        // 공중에서 시작하면 바로 위로 띄움 (height=1.164)
        if (!onGround) {
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(v.x, 1.164, v.z);
            // hurtMarked makes the server send the changed velocity to the client.
            player.hurtMarked = true;
        }
        return null;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("TojimaPunch.start failed: {}", t.toString());
            ACTIVE.remove(player.getUUID());
            return null;
        }
    }


    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = ACTIVE.get(player.getUUID());
        if (state == null) return;

        // Checked before the landing branch, so losing the mask or dying also cuts the landing
        // phase short.
        if (!TojimaMaskService.isMaskForm(player) || !player.isAlive()) {
            endNow(player);
            return;
        }

        if (state.landing) {
            // Landing counts to 20 ticks and then ends, with no hits or movement in between.
            if (++state.landTicks >= LAND_TICKS) endNow(player);
            return;
        }

        // Pre-increment makes the first handled tick 1. TIMEOUT is compared with >, so the run
        // ends on tick 201.
        int tick = ++state.tick;

        if (player.isUnderWater() || player.isFallFlying() || tick > TIMEOUT) {
            endNow(player);
            return;
        }

        // 3틱째 지상이면 점프 + GUST 파티클
        if (tick == 3 && player.onGround()) {
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(v.x, 0.8245, v.z);
            player.hurtMarked = true;
            player.serverLevel().sendParticles(
                    ParticleTypes.GUST,
                    player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0.0);
        }

        if (tick == 7) {
            TojimaMaskController.sendAnimation(player, ANIM_FLIP);
        }
        // 17틱째 펀치 모션 시작
        if (tick == 17) {
            TojimaMaskController.sendAnimation(player, ANIM_PUNCH);
        }
        // 21틱째 시선 방향으로 돌진
        if (tick == 21) {
            Vec3 look = player.getLookAngle();
            // A look y below 0.5 is replaced with 0.05 so the dash stays nearly level. Example:
            // looking straight ahead gives horizontal speed look times 1.94 (0.1 × 20 × 0.97) and
            // vertical 0.0388 (0.05 × 0.04 × 20 × 0.97).
            double ry = look.y < 0.5 ? 0.05 : look.y;
            player.setDeltaMovement(0, 0, 0);
            player.setDeltaMovement(new Vec3(
                    look.x * 0.1, ry * 0.04, look.z * 0.1).scale(20).scale(0.97));
            player.hurtMarked = true;
        }
        if (tick == 25) {
            TojimaMaskController.sendAnimation(player, ANIM_PUNCH_LOOP);
        }
        // Hit checks start the tick after the dash and repeat until landing or the end. The hit
        // set still limits each target to one strike.
        if (tick > 22) {
            doHit(player, state);
        }
        // Ground contact counts only after tick 17, so standing before the tick-3 jump does not
        // land the punch. This check runs after doHit, so the landing tick can still deal damage.
        if (tick > 17 && player.onGround()) {
            state.landing = true;
            TojimaMaskController.sendAnimation(player, ANIM_LAND);
        }
        } catch (Throwable t) { /* swallow — never crash the server tick */ }
    }

    private static void doHit(ServerPlayer player, State state) {
        // The box is centred 1.2 blocks ahead of the feet along the look vector and spans 3 blocks
        // wide and deep and 2 tall. The puncher, dead entities and creative players are left out.
        Vec3 center = player.position().add(player.getLookAngle().scale(1.2));
        AABB aabb = new AABB(center, center).inflate(1.5, 1.0, 1.5);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, aabb,
                e -> e != player && e.isAlive()
                        && !(e instanceof Player target && target.isCreative()));
        for (LivingEntity target : targets) {
            if (!state.hit.add(target.getUUID())) continue;
            TojimaDamage.applyHit(player, target, false);
        }
    }

    /**
     * Also stops the animation, whereas cancel only drops the state.
     */
    private static void endNow(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
        TojimaMaskController.stopAnimation(player);
    }

    /**
     * Called when the mask states are cleared. A null UUID is ignored.
     */
    public static void cancel(UUID uuid) {
        if (uuid != null) ACTIVE.remove(uuid);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death, logout and server stop drop the run without sending a stop-animation packet.
        if (event.getEntity() instanceof ServerPlayer player) ACTIVE.remove(player.getUUID());
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }
}
