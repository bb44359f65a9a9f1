/*
 * Responds to damage already dealt by working through a chain of early exits. The source must be a
 * server player in mask form, with no ability recorded as in use. The damage type must not be
 * arrow, mob projectile or fireball, and the player must not be transformed through a driver worn
 * on the feet. Only then is a fixed amount added to the ability meter's base value, never past
 * KrcCompat's maximum. Failures at any step are swallowed, so a hit simply grants nothing.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * マスク形態のエネルギー回復処理。
 * <p>
 * マスク形態（{@link TojimaMaskService#isMaskForm}）のプレイヤーが能力を使わずに
 * ダメージを与えたとき、能力メーターを一定量回復する（最大値を超えない）。
 * 矢・投射物・火球によるダメージと、足元のドライバーで変身済みの場合は対象外。
 */
public final class TojimaEnergyRecovery {

    private TojimaEnergyRecovery() {}

    public static final double FULL_ARMOR_GAIN = 7.5;
    public static final double BASE_GAIN = 1.0;

    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent.Post event) {
        try {
            // getEntity is the entity credited with the damage, so this can include indirect hits.
            // The damage-type checks below filter those.
            if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
            if (!TojimaMaskService.isMaskForm(player)) return;

            // 能力使用によるヒットは除外。
            String usedAbility = KrcCompat.getUsedAbility(player);
            // A null or empty ability name both mean a plain attack.
            if (usedAbility != null && !usedAbility.isEmpty()) {
                return;
            }

            // 投射物系のダメージは除外。
            if (event.getSource().is(DamageTypes.ARROW)
                    || event.getSource().is(DamageTypes.MOB_PROJECTILE)
                    || event.getSource().is(DamageTypes.FIREBALL)) return;

            // ドライバーで変身済みなら除外。
            if (player.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem driver
                    && driver.isTransformed(player)) return;

            Holder<Attribute> meter = KrcCompat.getAbilityMeterAttribute();
            // Without a registered meter attribute there is nothing to refill.
            if (meter == null) return;
            AttributeInstance ai = player.getAttribute(meter);
            if (ai == null) return;

            double maxMeter = KrcCompat.getMaxAbilityMeter(player);
            // A maximum of 0 or below grants nothing.
            if (maxMeter <= 0) return;
            // current includes modifiers and is compared with the maximum KrcCompat reports.
            double current = ai.getValue();
            // Returning at or above the maximum keeps the amount added below positive.
            if (current >= maxMeter) return;

            double gain = 6.5;
            // The gain is a fixed 6.5 per hit, capped at the maximum, and goes onto the base so an
            // added modifier stays on top. Example: max 100, current 96 gives 100.
            ai.setBaseValue(ai.getBaseValue() + Math.min(gain, maxMeter - current));
        } catch (Throwable ignored) {
        }
    }
}
