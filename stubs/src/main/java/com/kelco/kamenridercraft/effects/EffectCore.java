// Stand-in for KRC's effect registry: the effects the mod names.
package com.kelco.kamenridercraft.effects;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EffectCore {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, KamenRiderCraftCore.MODID);

    /** FORM_LOCK and FORM_TIMEOUT block form changes (RiderFormChangeItem.canChange). */
    public static final Holder<MobEffect> FORM_LOCK = plain("form_lock", MobEffectCategory.NEUTRAL, 0x808080);
    public static final Holder<MobEffect> FORM_TIMEOUT = plain("form_timeout", MobEffectCategory.NEUTRAL, 0x505050);
    public static final Holder<MobEffect> FLYING = plain("flying", MobEffectCategory.BENEFICIAL, 0xFFFFFF);
    /** Adds amplifier + 1 to the generic rider punch. */
    public static final Holder<MobEffect> PUNCH = plain("punch", MobEffectCategory.BENEFICIAL, 0xFF8000);

    /** Caps the fall speed and keeps the fall distance at zero. */
    public static final Holder<MobEffect> GLIDE = MOB_EFFECTS.register("glide", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xA0E0FF) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return true;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            Vec3 motion = entity.getDeltaMovement();
            if (!entity.onGround() && motion.y < -0.15) entity.setDeltaMovement(motion.x, -0.15, motion.z);
            entity.resetFallDistance();
            return true;
        }
    });

    /** On its last tick the entity explodes with power amplifier + 1; no blocks break. */
    public static final Holder<MobEffect> EXPLODE = MOB_EFFECTS.register("explode", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xFF3000) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return duration == 1;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (!entity.level().isClientSide())
                entity.level().explode(null, entity.getX(), entity.getY(), entity.getZ(), amplifier + 1, false, Level.ExplosionInteraction.NONE);
            return true;
        }
    });

    private EffectCore() {}

    private static Holder<MobEffect> plain(String name, MobEffectCategory category, int color) {
        return MOB_EFFECTS.register(name, () -> new MobEffect(category, color) {});
    }
}
