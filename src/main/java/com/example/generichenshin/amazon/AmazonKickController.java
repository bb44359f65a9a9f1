/*
 * Starts the Amazon rider kick on a key press and advances it every server player tick through a
 * shared RiderKick. RiderKick is given the lock payload factory and the shockwave callback. The
 * callback damages living entities near the impact point, pushes them outward, plays a sound, and
 * tells every client in the dimension to draw the shockwave.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.network.AmazonKickLockPayload;
import com.example.generichenshin.network.AmazonShockwavePayload;
import com.example.generichenshin.service.RiderKick;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * アマゾンの踢击（踢键，Amazon 系腰带变身中）：命中或落地处爆发冲击波，
 * 伤及半径内的其他活体并向外击退；客户端显示冲击波（AmazonShockwavePayload），
 * 踢击期间锁定移动输入（AmazonKickLockPayload）。
 */
public final class AmazonKickController {

    private static final float SHOCKWAVE_RADIUS = 4.0F;
    private static final float SHOCKWAVE_DAMAGE = 8.0F;

    /**
     * RiderKick receives the client lock payload constructor and this class's shockwave callback
     * along with its label, numeric setting and particle.
     */
    private static final RiderKick KICK = new RiderKick("Amazon", 18.0F, ParticleTypes.CRIMSON_SPORE,
            AmazonKickLockPayload::new, AmazonKickController::shockwave);

    private AmazonKickController() {}

    public static boolean start(ServerPlayer player) {
        // Whether the press starts anything is left to RiderKick; this only supplies whether the
        // player is the Amazon rider.
        return KICK.press(player, RiderKick.isRider(player, "amazon"));
    }

    private static void shockwave(ServerPlayer p, Vec3 at) {
        // The search area is a cube grown by the radius, not a sphere, so an entity near a corner
        // up to about 6.9 blocks away is still hit. The kicker, dead entities and creative players
        // are excluded.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(SHOCKWAVE_RADIUS),
                e -> e != p && e.isAlive() && !(e instanceof Player q && q.isCreative()))) {
            // normalize returns a zero vector for an entity standing exactly on the impact point,
            // so that entity gets only the upward push.
            Vec3 out = e.position().subtract(at).normalize();
            e.hurt(p.damageSources().playerAttack(p), SHOCKWAVE_DAMAGE);
            // The horizontal push has length 1 in the outward direction, with a fixed 0.4 upward.
            e.push(out.x, 0.4, out.z);
            // Marks the velocity for sending to clients so the knockback shows, including on hit
            // players.
            e.hurtMarked = true;
        }
        p.level().playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.7F);
        // Every player in the dimension gets the payload, however far away they are.
        PacketDistributor.sendToPlayersInDimension(p.serverLevel(), new AmazonShockwavePayload(at.x, at.y, at.z, SHOCKWAVE_RADIUS));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Called for every server player after each tick; RiderKick decides whether a kick is in
        // progress.
        if (event.getEntity() instanceof ServerPlayer player) KICK.tick(player);
    }
}
