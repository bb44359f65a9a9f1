// Stand-in for KRC's ability dispatcher: runs a named rider ability (meter cost, used-ability and ability-tick attachments, its action).
package com.kelco.kamenridercraft.abilities;

import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.attribute.KRCAttributes;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class AbilityUtil {
    private record Ability(int cost, int ticks, Consumer<LivingEntity> action) {}

    private static final Map<String, Ability> ABILITIES = Map.of(
            "rider_kick", new Ability(100, 10, GenericRiderKicks::genericRiderKick),
            "clock_up", new Ability(100, 140, entity -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 140, 4));
                entity.setData(AttachmentTypes.ABILITY_COOLDOWN, 400);
            }));

    private AbilityUtil() {}

    /** Unknown abilities, a running cooldown or too little meter do nothing. */
    public static void calculateAbility(LivingEntity entity, String name) {
        Ability ability = ABILITIES.get(name);
        AttributeInstance meter = entity.getAttribute(KRCAttributes.ABILITY_METER);
        if (ability == null || entity.level().isClientSide() || meter == null
                || entity.getData(AttachmentTypes.ABILITY_COOLDOWN) > 0 || meter.getValue() < ability.cost()) return;
        meter.setBaseValue(meter.getBaseValue() - ability.cost());
        entity.setData(AttachmentTypes.USED_ABILITY, name);
        entity.setData(AttachmentTypes.ABILITY_TICK, ability.ticks());
        ability.action().accept(entity);
    }
}
