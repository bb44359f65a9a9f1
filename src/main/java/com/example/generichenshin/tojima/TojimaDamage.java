/*
 * Computes and applies one powered or normal hit from an attacker to a target. applyHit rolls a
 * random base, then passes it through krcAdjusted, which adds fall distance (which it consumes),
 * the PUNCH and strength bonuses, and multiplies by the attacker's scale attribute. The result is
 * dealt as magic damage, followed by knockback along the attacker's look, an explosion particle
 * and sound, and, when the target is left below a third of its health, an EXPLODE effect tied to
 * the attacker through ExplodeCasterRegistry.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * ダメージの共通処理。
 * <pre>
 * 基礎ダメージ（乱数）を決定 → (重攻撃なら) +fallDistance → 落下距離をリセット →
 * +PUNCH効果(level+1) → +筋力効果(3*(level+1)) → ×SCALE →
 * magic()ダメージで実際に与える。
 * </pre>
 * ノックバックは視線方向×3.0、爆発パーティクル、PLAYERSソースの爆発音(0.3,1.1)。
 */
public final class TojimaDamage {

    private TojimaDamage() {}

    /**
     * Multiplies the attacker's unit look vector, so the push is at most 3 blocks per tick.
     */
    private static final double HIT_KNOCKBACK = 3.0;

    /** 乱数基礎ダメージ。 */
    public static float rollBase(boolean powered) {
        // nextInt(13) gives 0 to 12, so a powered roll is 8 to 20. nextInt(11) gives 0 to 10, so a
        // normal roll is 5 to 15.
        return powered ? 8.0F + ThreadLocalRandom.current().nextInt(13) : 5.0F + ThreadLocalRandom.current().nextInt(11);
    }

    /** 最終ダメージを算出する。{@code useFall} が真なら落下距離を加算する。 */
    public static float krcAdjusted(LivingEntity attacker, float base, boolean useFall) {
        float damage = base;
        if (useFall) {
            // The fall distance is reset once it is counted, so one fall cannot add damage twice.
            // This also clears the fall damage the attacker would otherwise take for it.
            damage += attacker.fallDistance;
            attacker.resetFallDistance();
        }
        try {
            // A failure reading PUNCH skips only this bonus and leaves the rest of the calculation
            // running.
            if (attacker.hasEffect(EffectCore.PUNCH)) {
                damage += attacker.getEffect(EffectCore.PUNCH).getAmplifier() + 1;
            }
        } catch (Throwable ignored) {
        }
        if (attacker.hasEffect(MobEffects.DAMAGE_BOOST)) {
            // Strength II has amplifier 1, so it adds (1 + 1) * 3 = 6.
            damage += (attacker.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }
        try {
            double scale = attacker.getAttributeValue(Attributes.SCALE);
            // A scale of 0 or below leaves the damage unscaled. Otherwise a 17 at scale 2 becomes
            // 34.
            if (scale > 0) damage *= (float) scale;
        } catch (Throwable ignored) {
        }
        // Worked example: powered base 10, fall 3, PUNCH amplifier 0 (+1), Strength I (+3) and
        // scale 1 give 17.
        return damage;
    }

    /** ダメージ＋ノックバック＋爆発パーティクル＋SE。 */
    public static void applyHit(LivingEntity attacker, LivingEntity target, boolean powered) {
        float adjusted = krcAdjusted(attacker, rollBase(powered), powered);
        target.hurt(attacker.damageSources().magic(), adjusted);
        target.push(attacker.getLookAngle().scale(HIT_KNOCKBACK));
        // hurtMarked makes the server send the new velocity from push to the client.
        target.hurtMarked = true;
        // 爆発のパーティクル＋SE（PLAYERSソース・低音量・やや高めピッチ）。
        ServerLevel level = (ServerLevel) attacker.level();
        level.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY() + 1.0, target.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, target.getX(), target.getY() + 1.0, target.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3F, 1.1F);
        // 対象のHPが最大の1/3未満なら EXPLODE:3 を付与し、攻撃者を紐付ける。
        if (target.getHealth() < target.getMaxHealth() / 3.0F) {
            // EXPLODE lasts 40 ticks at amplifier 3.
            target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            ExplodeCasterRegistry.put(target.getUUID(), attacker.getUUID());
        }
    }
}
