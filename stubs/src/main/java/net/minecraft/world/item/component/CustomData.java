// Stand-in for Minecraft's custom-data component: an immutable view of a compound tag.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /** Items save this component as a compound directly (see ItemStack.save); the codec is unused there. */
    public static final Codec<CustomData> CODEC = Codec.of(d -> { throw new UnsupportedOperationException(); }, j -> { throw new UnsupportedOperationException(); });
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Deprecated
    public CompoundTag getUnsafe() { return tag; }

    public boolean isEmpty() { return tag.isEmpty(); }

    public boolean contains(String key) { return tag.contains(key); }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag c = tag.copy();
        updater.accept(c);
        return new CustomData(c);
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData d = stack.getOrDefault(type, EMPTY).update(updater);
        if (d.isEmpty()) stack.remove(type);
        else stack.set(type, d);
    }

    @Override
    public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
