// Stand-in for NeoForge's DeferredHolder: a holder bound once its registry is filled.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    @SuppressWarnings("unchecked")
    private Registry<R> registry() { return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry()); }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R v = isBound() ? registry().get(key.location()) : null;
        if (v == null) throw new NullPointerException("Registry object not present: " + key.location());
        return (T) v;
    }

    @Override
    public R value() { return get(); }

    @Override
    public boolean isBound() {
        Registry<R> r = registry();
        return r != null && r.containsKey(key.location());
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean equals(Object o) {
        // Holders with different keys count as equal here once bound to the same value, and the
        // hash switches from the key's to the value's identity on binding. NeoForge's holders
        // compare and hash by key alone.
        return o instanceof DeferredHolder<?, ?> d && d.key == key || o instanceof Holder<?> h && isBound() && h.isBound() && h.value() == value();
    }

    /** As a registered value's own holder, so either kind finds the other in a map. */
    @Override
    public int hashCode() { return isBound() ? System.identityHashCode(value()) : key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
