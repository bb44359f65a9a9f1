// Stand-in for KRC's Another Agito boss: a GeckoLib monster wearing its rider belt and armour.
package com.kelco.kamenridercraft.entity.mobs.bosses;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AnotherAgitoEntity extends Monster implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AnotherAgitoEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setItemSlot(EquipmentSlot.FEET, new ItemStack(KamenRiderCraftCore.item("another_agito_driver")));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(KamenRiderCraftCore.item("another_agitohead")));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(KamenRiderCraftCore.item("another_agitotroso")));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(KamenRiderCraftCore.item("another_agitolegs")));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public double getTick(Object object) { return tickCount; }
}
