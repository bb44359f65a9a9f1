// Stand-in for Minecraft's AttributeMap: the instances an entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public AttributeInstance add(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(attribute, i -> {}));
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return i.getValue();
    }

    /**
     * A missing attribute throws NullPointerException here, where Minecraft asks the entity type's
     * supplier instead.
     */
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

    public Collection<AttributeInstance> instances() { return attributes.values(); }
}
