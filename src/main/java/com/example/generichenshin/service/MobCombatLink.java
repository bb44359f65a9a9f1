/*
 * Bridges NeoForge damage events to MobCombatService on the server. onLivingDamage forwards
 * non-projectile hits from qualifying mobs to MobCombatService.onMobHit, which updates the combo
 * and speed-window state. onIncomingDamage reads that state back through isSpeeding and, while the
 * attacking mob's speed window is open, zeroes the victim's invulnerableTime so that its rapid
 * hits are not blocked by the immunity window after each hurt. A mob qualifies by the same three
 * tests the animation service uses: class name, full kamenridercraft armor or an owner tag.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Links melee hits by rider-armor mobs to the mob-combat service. While
 * mob-combat is speeding the attacker, its melee hits also clear the victim's
 * invulnerableTime.
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class MobCombatLink {
    private MobCombatLink() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        try {
            // The attacker credited by the damage source. The entity being hurt is
            // event.getEntity().
            LivingEntity attacker = event.getSource() != null
                && event.getSource().getEntity() instanceof LivingEntity living
                ? living
                : null;
            // The pattern binds mob only when the credited attacker is a Mob, so players and other
            // living attackers stop here.
            if (attacker == null || !(attacker instanceof Mob mob)) {
                return;
            }
            if (attacker.level().isClientSide()) {
                return;
            }
            if (event.getSource().getDirectEntity() instanceof Projectile) {
                // Ranged hits don't count.
                return;
            }
            if (!isRiderMob(mob)) {
                return;
            }
            // The mob-combat config switch is checked inside onMobHit, not here.
            MobCombatService.onMobHit(mob, event.getEntity());
        } catch (Throwable e) {
            // Failures, including exceptions from the armor and owner checks, which have no try
            // blocks of their own, are logged as warnings instead of propagating.
            GenericHenshinMod.LOGGER.warn("MobCombat: link failed: {}", e.toString());
        }
    }

    // While the attacker is in its speed window, clear invulnerableTime on
    // non-projectile hits it lands.
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        try {
            if (!HenshinConfig.isMobCombatEnabled()) {
                return;
            }
            // There is no rider check here, but speed windows only exist for mobs whose hits
            // onMobHit has recorded, and that method is reached from this class only for
            // qualifying mobs.
            if (!(event.getSource().getEntity() instanceof Mob mob)
                || mob.level().isClientSide()
                || !MobCombatService.isSpeeding(mob)) {
                return;
            }
            if (event.getSource().getDirectEntity() instanceof Projectile) {
                return;
            }
            LivingEntity victim = event.getEntity();
            // Dead victims are left unchanged; setting the timer to zero lets the attacker's next
            // hit register without waiting for the immunity to run out.
            if (victim != null && victim.isAlive()) {
                victim.invulnerableTime = 0;
            }
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("MobCombat: incoming failed: {}", e.toString());
        }
    }

    private static boolean isRiderMob(Mob mob) {
        // Because of short-circuit evaluation, the owner check, which serializes the entity, runs
        // only when the class-name test and the armor test both fail.
        if (MobSkillService.isRiderMobClassName(mob.getClass().getSimpleName())) {
            return true;
        }
        return wearsFullKrcArmor(mob) || isPlayerSummoned(mob);
    }

    /**
     * Applies the same rule as the animation service's copy but has no exception handling, so a
     * failure reaches the calling handler's catch.
     */
    static boolean wearsFullKrcArmor(LivingEntity entity) {
        EquipmentSlot[] slots = new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        for (EquipmentSlot slot : slots) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) {
                return false;
            }
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key == null || !"kamenridercraft".equals(key.getNamespace())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the whole entity into a new tag on every call; an OwnerUUID or Owner key marks the
     * entity as owned.
     */
    private static boolean isPlayerSummoned(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        return tag.contains("OwnerUUID") || tag.contains("Owner");
    }
}
