/*
 * Runs Kuuga's rider kick through one shared RiderKick instance. A kick starts either from the key
 * through start, which is gated on the Kuuga context, or from KRC through startKickFromKrc.
 * shouldUseExclusiveKick tells the KRC side when to hand over, and the Post player tick advances
 * the kick state every tick.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.KuugaKickLockPayload;
import com.example.generichenshin.service.RiderKick;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * クウガのマイティキック。踢键发动，或 KRC 的 rider_kick 经 KuugaKrcKickMixin 转交。
 * 踢击期间锁定客户端移动输入（KuugaKickLockPayload）。
 */
public final class KuugaKickController {

    /**
     * The lock-payload factory lets RiderKick build a KuugaKickLockPayload holding the tick count,
     * with 0 meaning release.
     */
    private static final RiderKick KICK = new RiderKick("Kuuga", 22.0F, ParticleTypes.FLAME, KuugaKickLockPayload::new, null);

    private KuugaKickController() {}

    public static boolean start(ServerPlayer player) {
        // The second argument carries whether the player wears the Kuuga belt and is transformed,
        // as KuugaPunchService decides.
        return KICK.press(player, KuugaPunchService.isKuugaContext(player));
    }

    /** 踢击模式开启（本模组接管踢键）或踢击进行中时，KRC 的 rider_kick 由本类独占。 */
    public static boolean shouldUseExclusiveKick(ServerPlayer player) {
        // The in-progress check runs first, so a kick that has started stays exclusive even if
        // kick mode is switched off during it.
        return KICK.isActive(player.getUUID()) || HenshinConfig.kickMode(player.getUUID());
    }

    /** KRC 已结算 rider_kick 的消耗：清掉 USED_ABILITY 让 KRC 不再续踢，然后起跳。 */
    public static void startKickFromKrc(ServerPlayer player) {
        // Must come before start: if USED_ABILITY were left set, KRC would run its own rider_kick
        // again on top of this one.
        KrcCompat.clearUsedAbility(player);
        KICK.start(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs for every player after each tick; non-server players are skipped, and KICK.tick
        // handles players with no active kick.
        if (event.getEntity() instanceof ServerPlayer player) KICK.tick(player);
    }
}
