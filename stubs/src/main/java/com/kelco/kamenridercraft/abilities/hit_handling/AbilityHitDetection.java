// Stand-in for KRC's ability hit detection: finds the living entity in front of a rider and strikes it.
package com.kelco.kamenridercraft.abilities.hit_handling;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AbilityHitDetection {
    private AbilityHitDetection() {}

    /** The nearest living entity within 1 block of the point 1.5 blocks ahead at half height; null if none. */
    public static LivingEntity detectHit(LivingEntity entity) {
        Vec3 point = entity.position().add(entity.getLookAngle().scale(1.5)).add(0, entity.getBbHeight() / 2, 0);
        return entity.level().getEntitiesOfClass(LivingEntity.class, new AABB(point, point).inflate(1.0),
                        target -> target != entity && target.isAlive())
                .stream().min(Comparator.comparingDouble(target -> target.distanceToSqr(entity))).orElse(null);
    }

    /** Hurts and pushes what detectHit finds, then starts the striker's ability cooldown. */
    public static void strike(LivingEntity entity, float damage, int cooldown) {
        if (entity.level().isClientSide()) return;
        LivingEntity target = detectHit(entity);
        if (target != null) {
            target.hurt(entity instanceof Player player ? entity.damageSources().playerAttack(player)
                    : entity.damageSources().mobAttack(entity), damage);
            target.push(entity.getLookAngle().scale(0.8));
            target.hurtMarked = true;
        }
        entity.setData(AttachmentTypes.ABILITY_COOLDOWN, cooldown);
    }
}
