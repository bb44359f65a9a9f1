/*
 * Plays a cycling attack gesture on a qualifying mob that lands a melee hit, and shows a small
 * explosion particle and sound at the victim, from LivingDamageEvent.Pre on the server. A mob
 * qualifies if MobSkillService recognizes its class simple name, if it wears kamenridercraft items
 * in all four armor slots, or if its saved data has an owner key. Gestures are throttled per mob
 * through LAST_ANIM_TIME and MobCombatService.animCooldownTicks, so the gap between gestures
 * shrinks while that service has the mob in a speed window. clear drops a mob's throttle entry.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Actor VFX for mob combat. When a rider mob lands a melee hit, the server
 * triggers a one-shot Kuuga attack gesture on the attacker and spawns an
 * impact burst on the hit target.
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class MobCombatAnimationService {
    /**
     * Holds the last tick, by the attacker's own tickCount, on which each mob played a gesture;
     * entries leave this map only through clear.
     */
    private static final Map<UUID, Long> LAST_ANIM_TIME = new ConcurrentHashMap<>();
    // Attack animations cycled in order across hits.
    private static final String[] COMBAT_ANIMS = {
        "kuuga_attack1",
        "kuuga_attack2",
        "kuuga_attack3",
        "kuuga_attack7"
    };
    /**
     * One counter is shared by all mobs, so the sequence advances globally: if mob A hits and then
     * mob B hits, B gets the second animation rather than the first.
     */
    private static int animIndex;

    private MobCombatAnimationService() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Every Throwable is swallowed here, so a failure in the effects never propagates out of
        // the damage event.
        try {
            // Uses the credited entity, not the direct one; together with the Projectile check
            // below, this limits the effects to melee hits by a living attacker.
            LivingEntity attacker = event.getSource() != null
                && event.getSource().getEntity() instanceof LivingEntity living
                ? living
                : null;
            if (attacker == null || event.getSource().getDirectEntity() instanceof Projectile) {
                return;
            }
            if (attacker.level().isClientSide()) {
                return;
            }
            if (!(attacker instanceof Mob)) {
                return;
            }
            // Any one of the three criteria is enough; the armor check and the owner check both
            // run even when the class name has already matched.
            final boolean riderMob = MobSkillService.isRiderMobClassName(attacker.getClass().getSimpleName());
            final boolean wearingKrcArmor = isWearingFullKrcArmor(attacker);
            final boolean summonedByPlayer = isPlayerSummoned(attacker);
            if (!riderMob && !wearingKrcArmor && !summonedByPlayer) {
                return;
            }
            long now = attacker.tickCount;
            UUID uuid = attacker.getUUID();
            Long lastAnim = LAST_ANIM_TIME.get(uuid);
            int animCooldown = MobCombatService.animCooldownTicks(attacker);
            // For example, with the base cooldown of 12 and a last gesture at tick 100, hits on
            // ticks 100 to 111 return here and the hit at tick 112 plays; while speeding, the
            // cooldown is 6 instead.
            if (lastAnim != null && now < lastAnim + animCooldown) {
                return;
            }
            // The timestamp is stored and the index advanced before the ServerLevel check, so a
            // hit that returns there still uses up a cooldown slot and an animation.
            LAST_ANIM_TIME.put(uuid, now);
            // The modulo wraps the shared counter over the four names; for example, animIndex 5
            // gives 5 % 4 = 1, which is kuuga_attack2.
            String animName = COMBAT_ANIMS[animIndex % COMBAT_ANIMS.length];
            animIndex++;

            if (!(attacker.level() instanceof ServerLevel level)) {
                return;
            }
            // Gesture on the attacker.
            PacketDistributor.sendToPlayersInDimension(level, new MobSkillAnimationPacket(attacker.getId(), animName));
            // Small impact burst on the struck entity.
            LivingEntity hit = event.getEntity();
            if (hit != null) {
                // Raised one block above the entity's position, which is at its feet, so the burst
                // appears around the body.
                Vec3 impact = hit.position().add(0, 1.0, 0);
                // Spawns one particle with zero spread and zero speed.
                level.sendParticles(ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 1, 0, 0, 0, 0);
                // A null player excludes no one, so every nearby listener hears the sound,
                // including the players involved.
                level.playSound(null, impact.x, impact.y, impact.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.3F, 1.1F);
            }
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Returns true only when all four armor slots hold a non-empty item whose registry namespace
     * is kamenridercraft; an empty slot, another namespace or any exception gives false.
     */
    private static boolean isWearingFullKrcArmor(LivingEntity entity) {
        try {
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
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Serializes the whole entity into a fresh tag on each call and treats an OwnerUUID or Owner
     * key as having an owner; the tag is discarded afterwards.
     */
    private static boolean isPlayerSummoned(LivingEntity entity) {
        try {
            CompoundTag tag = new CompoundTag();
            entity.saveWithoutId(tag);
            return tag.contains("OwnerUUID") || tag.contains("Owner");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Once the entry is removed, the mob's next qualifying hit plays a gesture with no cooldown.
     */
    public static void clear(UUID attackerUUID) {
        try {
            LAST_ANIM_TIME.remove(attackerUUID);
        } catch (Throwable e) {
            // noop
        }
    }
}
