/*
 * Handles the punch key while Kuuga is transformed. It uses KRC's ability cooldown as its gate,
 * reads the current form from the feet-slot belt, and chooses between a normal punch and a Titan
 * stab before striking the first target that RiderKick.targets returns.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.KuugaStabPosePacket;
import com.example.generichenshin.service.RiderKick;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * クウガの拳（拳键，クウガ变身中）：打击视线前方最近的活体。
 * タイタン形态为刺击：射程更长，并向同维度玩家同步刺击姿势窗口（KuugaStabPosePacket）。
 */
public final class KuugaPunchService {

    /**
     * Written into KRC's ability cooldown, so punches share that cooldown with KRC abilities.
     */
    private static final int COOLDOWN_TICKS = 20;
    /** 刺击姿势窗口（动画 1.2917 s ≈ 26 tick） */
    private static final int STAB_TICKS = 26;

    private KuugaPunchService() {}

    /** 穿着クウガ腰带且已变身。 */
    public static boolean isKuugaContext(ServerPlayer player) {
        return RiderKick.isRider(player, "kuuga") && KrcCompat.isTransformed(player);
    }

    /** 拳键：クウガ变身中接管按键；KRC 冷却中吞掉。 */
    public static boolean punch(ServerPlayer player) {
        // false leaves the key to other handlers; every later path returns true and so consumes
        // the key.
        if (!isKuugaContext(player)) return false;
        // Already cooling down: the key is consumed with no effect and the cooldown is not reset.
        if (KrcCompat.getAbilityCooldown(player) > 0) return true;
        // The cooldown is set before any target is looked for, so a punch that hits nothing still
        // costs 20 ticks.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        String form = KrcCompat.getFormItemId(player.getItemBySlot(EquipmentSlot.FEET), 1);
        // A null form id counts as not Titan; any id containing "titan" selects the stab.
        boolean stab = form != null && form.contains("titan");
        if (stab) {
            // Sent before the hit lands, so every player in the dimension sees the pose even when
            // there is no target.
            PacketDistributor.sendToPlayersInDimension(player.serverLevel(), new KuugaStabPosePacket(player.getId(), STAB_TICKS));
        }
        // Titan values 3.5 reach, 14.0F, 0.6 and CRIT; otherwise 2.5, 10.0F, 1.0 and FLAME. Only
        // the first listed target is struck, and an empty list strikes nothing.
        RiderKick.targets(player, stab ? 3.5 : 2.5).stream().findFirst().ifPresent(t -> RiderKick.strike(player, t,
                stab ? 14.0F : 10.0F, stab ? 0.6 : 1.0, stab ? ParticleTypes.CRIT : ParticleTypes.FLAME,
                SoundEvents.PLAYER_ATTACK_STRONG));
        return true;
    }
}
