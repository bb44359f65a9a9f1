// Stand-in for NeoForge's entity capability: providers registered per capability, asked in turn.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;

public final class EntityCapability<T, C> {
    private static final Map<ResourceLocation, EntityCapability<?, ?>> ALL = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final List<BiFunction<Object, C, T>> providers = new ArrayList<>();

    private EntityCapability(ResourceLocation name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return (EntityCapability<T, Void>) ALL.computeIfAbsent(name, EntityCapability::new);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (EntityCapability<T, C>) ALL.computeIfAbsent(name, EntityCapability::new);
    }

    public ResourceLocation name() { return name; }

    public void registerProvider(BiFunction<Object, C, T> provider) { providers.add(provider); }

    public T getCapability(Object entity, C context) {
        for (BiFunction<Object, C, T> p : providers) {
            T v = p.apply(entity, context);
            if (v != null) return v;
        }
        return null;
    }
}
