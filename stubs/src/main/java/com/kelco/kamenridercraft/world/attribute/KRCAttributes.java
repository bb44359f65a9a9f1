// Stand-in for KRC's attributes: the ability meter and its maximum (added to players by KamenRiderCraftCore).
package com.kelco.kamenridercraft.world.attribute;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class KRCAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, KamenRiderCraftCore.MODID);

    /** The meter's base value is the energy left; abilities spend it. */
    public static final Holder<Attribute> ABILITY_METER = ATTRIBUTES.register("ability_meter",
            () -> new RangedAttribute("attribute.kamenridercraft.ability_meter", 300, 0, 1000));
    public static final Holder<Attribute> MAX_ABILITY_METER = ATTRIBUTES.register("max_ability_meter",
            () -> new RangedAttribute("attribute.kamenridercraft.max_ability_meter", 300, 0, 1000));

    private KRCAttributes() {}
}
