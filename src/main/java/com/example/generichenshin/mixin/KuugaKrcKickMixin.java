/*
 * Mixin at the head of KRC's GenericRiderKicks.genericRiderKick that lets a server-side player in
 * a Kuuga context use KuugaKickController's kick instead of KRC's. It does this only when the used
 * ability is rider_kick and an exclusive kick is required. Every early return leaves KRC's kick to
 * run as usual.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 拦截 KRC 的 rider_kick 使用入口 GenericRiderKicks#genericRiderKick，
 * 在 Kuuga 形态下改由 KuugaKickController 处理。
 */
@Mixin(GenericRiderKicks.class)
public class KuugaKrcKickMixin {
    @Inject(method = "genericRiderKick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gh$kuugaKickFromKrc(LivingEntity living, CallbackInfo ci) {
        // Client-side calls and non-player entities go straight through to KRC.
        if (living == null || living.level().isClientSide()) return;
        if (!(living instanceof ServerPlayer player)) return;
        if (!KuugaPunchService.isKuugaContext(player)) return;

        // The ability name comes from KrcCompat and is matched case-insensitively; null means no
        // switch.
        String used = KrcCompat.getUsedAbility(living);
        if (used == null || !used.equalsIgnoreCase("rider_kick")) return;
        // 仅在需要独占踢击时才取消 KRC 原有的 rider_kick
        if (!KuugaKickController.shouldUseExclusiveKick(player)) return;

        // Cancelling first stops KRC's kick body from running alongside the Kuuga kick started
        // next.
        ci.cancel();
        KuugaKickController.startKickFromKrc(player);
    }
}
