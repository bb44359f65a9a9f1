// Stand-in for NeoForge's event that adds attributes to existing entity types (mod bus). In this host
// every living entity has every registered attribute, so an added one only sets its base value.
package net.neoforged.neoforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    public static final Map<EntityType<?>, Map<Holder<Attribute>, Double>> ADDED = new HashMap<>();

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) {
        ADDED.computeIfAbsent(type, t -> new HashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }
}
