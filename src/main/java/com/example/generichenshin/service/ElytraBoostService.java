/*
 * Gives a gliding player a single push toward where they are looking, using the same velocity
 * formula as one tick of firework-rocket thrust. Gliding means vanilla elytra flight or having the
 * glide effect that KrcCompat supplies. tryBoost checks this itself and returns false without
 * changing anything when the player is not gliding.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** 滑翔中（鞘翅或 KRC GLIDE）按键加速：沿视线方向推进一次。 */
public final class ElytraBoostService {
    private ElytraBoostService() {}

    public static boolean isGliding(Player player) {
        // getGlideEffect may return null, and then only elytra flight counts as gliding.
        Holder<MobEffect> glide = KrcCompat.getGlideEffect();
        return player.isFallFlying() || (glide != null && player.hasEffect(glide));
    }

    public static boolean tryBoost(ServerPlayer player) {
        if (!isGliding(player)) return false;
        Vec3 look = player.getLookAngle();
        Vec3 v = player.getDeltaMovement();
        // 与烟花火箭单 tick 推进相同：速度向 1.5 倍视线方向靠拢一半，再加 0.1
        player.setDeltaMovement(v.add(look.scale(1.5).subtract(v).scale(0.5)).add(look.scale(0.1)));
        // 服务端改动速度需同步给客户端
        player.hurtMarked = true;
        return true;
    }
}
