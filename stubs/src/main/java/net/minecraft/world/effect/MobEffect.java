// Stand-in for Minecraft's MobEffect: category, colour, tick hooks and attribute modifiers.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final List<Modifier> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Returns false to remove the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public void onEffectAdded(LivingEntity entity, int amplifier) {}

    public void onMobRemoved(LivingEntity entity, int amplifier, Entity.RemovalReason reason) {}

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                                          AttributeModifier.Operation operation) {
        // Several modifiers on one attribute all apply here, while the game keeps one modifier per
        // attribute and a later call replaces the earlier.
        modifiers.add(new Modifier(attribute, id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        for (Modifier m : modifiers) {
            AttributeInstance inst = map.getInstance(m.attribute);
            if (inst != null) {
                inst.removeModifier(m.id);
                inst.addTransientModifier(new AttributeModifier(m.id, m.amount * (amplifier + 1), m.operation));
            }
        }
    }

    public void removeAttributeModifiers(AttributeMap map) {
        for (Modifier m : modifiers) {
            AttributeInstance inst = map.getInstance(m.attribute);
            if (inst != null) inst.removeModifier(m.id);
        }
    }

    private record Modifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {}
}
