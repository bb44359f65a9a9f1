/*
 * Small wrappers over KrcCompat's ability meter and ability cooldown. A caller such as the kick
 * checks cooldownReady, meterReady and hasEnough, then calls consume and applyCooldown. consume
 * edits the meter attribute's base value directly instead of going through KrcCompat.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * 能力メーターによるエネルギーコストとクールダウン。
 * クールダウンは100ティック。
 */
public final class TojimaEnergy {

    private TojimaEnergy() {}

    /**
     * Costs are in ability meter units.
     */
    public static final double PUNCH_COST = 100.0;
    public static final double KICK_COST = 150.0;
    public static final int COOLDOWN_TICKS = 100;

    /** 能力メーターを使える状態か。 */
    public static boolean meterReady(ServerPlayer player) {
        // Callers check this before hasEnough.
        return KrcCompat.ensureAbilityMeter(player);
    }

    public static double meter(ServerPlayer player) {
        return KrcCompat.getAbilityMeter(player);
    }

    public static boolean hasEnough(ServerPlayer player, double cost) {
        // A meter exactly equal to the cost passes.
        return meter(player) >= cost;
    }

    /** 能力メーターの base 値から {@code amount} を引く（現在値が0を下回らない分まで）。 */
    public static void consume(ServerPlayer player, double amount) {
        // If the attribute is unavailable or throws, nothing is deducted.
        try {
            AttributeInstance ai = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // Takes the amount off the base, at most the current value including modifiers, so
            // the current value never drops below 0.
            if (ai != null) ai.setBaseValue(ai.getBaseValue() - Math.min(amount, ai.getValue()));
        } catch (Throwable ignored) {
        }
    }

    public static boolean cooldownReady(ServerPlayer player) {
        // Zero or any negative value counts as ready.
        return KrcCompat.getAbilityCooldown(player) <= 0;
    }

    public static void applyCooldown(ServerPlayer player) {
        // Overwrites any remaining cooldown with 100 ticks.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
    }
}
