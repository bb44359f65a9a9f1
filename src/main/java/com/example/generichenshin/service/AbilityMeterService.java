package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class AbilityMeterService {

    private AbilityMeterService() {}

    /**
     * 能力ゲージから amount だけ消費する。
     * 残量不足ならfalse。
     */
    public static boolean consume(ServerPlayer player, double amount, String formForLog, String action) {
        AttributeInstance attr = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (attr == null) {
            GenericHenshinMod.LOGGER.debug("{}: [energy] {} attr=null", formForLog, action);
            return false;
        }
        // Checks and deducts against the value with modifiers applied, not against the base value.
        double shown = attr.getValue();
        // A rejected request changes nothing, and an amount equal to the value passes and leaves
        // zero.
        if (shown < amount) {
            GenericHenshinMod.LOGGER.debug("{}: [energy] {} REJECT base={} shown={} cost={}",
                formForLog, action, attr.getBaseValue(), shown, amount);
            return false;
        }
        // The amount comes off the base and an added modifier stays on top: a shown value of 10
        // (base 7 plus 3) and an amount of 3 leave base 4, shown 7.
        attr.setBaseValue(attr.getBaseValue() - amount);
        GenericHenshinMod.LOGGER.debug("{}: [energy] {} OK cost={} meter {} -> {} (base={})",
            formForLog, action, amount, shown, shown - amount, attr.getBaseValue());
        return true;
    }
}
