// Stand-in for NeoForge's MobEffectEvent family.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    public static class Applicable extends MobEffectEvent {
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance instance) { super(entity, instance); }

        public void setResult(Result result) { this.result = result; }

        public Result getResult() { return result; }

        /**
         * DEFAULT counts as applied here, while NeoForge asks the entity's canBeAffected for
         * DEFAULT, so an immune mob rejects the effect there but not in this stub.
         */
        public boolean getApplicationResult() { return result != Result.DO_NOT_APPLY; }

        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }
    }

    public static class Added extends MobEffectEvent {
        public Added(LivingEntity entity, MobEffectInstance instance) { super(entity, instance); }
    }

    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        private final Holder<MobEffect> effect;

        public Remove(LivingEntity entity, Holder<MobEffect> effect, MobEffectInstance instance) {
            super(entity, instance);
            this.effect = effect;
        }

        public Holder<MobEffect> getEffect() { return effect; }
    }

    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity entity, MobEffectInstance instance) { super(entity, instance); }
    }
}
