/*
 * Turns the Faiz explosion mark into a delayed blast. The effect checks itself every tick on the
 * server and explodes once its remaining duration falls below 2. The caster recorded by the stab,
 * if any, picks the damage calculator, and GhExplosionHelper performs the explosion.
 */
package com.example.generichenshin.faiz.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.NoSelfExplosionDamageCalculator;
import com.example.generichenshin.vfx.GhExplosionHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

/**
 * 殉爆标记：剩余时长不足 2 tick 时在目标上方引发爆炸（威力 = amplifier）。
 * 有登记施放者时爆炸不伤及施放者；amplifier 为 255 时走另一种爆炸分支。
 */
public class FaizExplodeEffect extends MobEffect {

    public FaizExplodeEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4444);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticks every game tick so the moment just before expiry is not missed.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        Level level = entity.level();
        // Client copies do nothing, so the explosion happens on the server only.
        if (level.isClientSide) return true;

        // Reads its own instance back from the entity to learn the remaining duration, which
        // applyEffectTick is not given.
        var mark = entity.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK);
        if (mark != null && mark.getDuration() < 2) {
            UUID casterUUID = ExplodeCasterRegistry.get(entity.getUUID());
            ExplosionDamageCalculator dc;
            if (casterUUID != null) {
                // Removing the entry consumes the registration, so the caster is fetched once.
                ExplodeCasterRegistry.remove(entity.getUUID());
                dc = new NoSelfExplosionDamageCalculator(
                        false, true, Optional.of(1.5F), casterUUID);
            } else {
                // With no recorded caster, the plain calculator is used with the same settings.
                dc = new SimpleExplosionDamageCalculator(
                        false, true, Optional.of(1.5F), Optional.empty());
            }
            // Amplifier 255 takes a branch with no damage source and no calculator, and with the
            // flag set to true. Lower amplifiers use the entity's explosion source and the chosen
            // calculator. Both centre the blast 2 blocks above the entity's position.
            if (amplifier < 255) {
                GhExplosionHelper.explodeFancy(
                        (ServerLevel) level, null,
                        level.damageSources().explosion(null, entity),
                        dc,
                        entity.getX(), entity.getY() + 2.0, entity.getZ(), amplifier, false,
                        Level.ExplosionInteraction.MOB);
            } else {
                GhExplosionHelper.explodeFancy(
                        (ServerLevel) level, null, null, null,
                        entity.getX(), entity.getY() + 2.0, entity.getZ(), amplifier, true,
                        Level.ExplosionInteraction.MOB);
            }
        }
        return true;
    }
}
