// Stand-in for Minecraft's DefaultedRegistry: unknown ids give the default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override
    public T get(ResourceLocation id) {
        T v = super.get(id);
        return v != null ? v : super.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}
