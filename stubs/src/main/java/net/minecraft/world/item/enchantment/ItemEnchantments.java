// Stand-in for Minecraft's item enchantments component: enchantment holders with levels.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> {
        JsonObject o = new JsonObject();
        e.enchantments.forEach((h, lvl) -> o.addProperty(h.getRegisteredName(), lvl));
        return o;
    }, j -> {
        Object2IntOpenHashMap<Holder<Enchantment>> m = new Object2IntOpenHashMap<>();
        // Ids missing from the registry are dropped without error.
        j.getAsJsonObject().entrySet().forEach(e -> BuiltInRegistries.ENCHANTMENT.getHolder(ResourceLocation.parse(e.getKey()))
                .ifPresent(h -> m.put(h, e.getValue().getAsInt())));
        return new ItemEnchantments(m);
    });
    final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

    /**
     * Unlike the game's, levels are not checked to lie between 0 and 255.
     */
    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return enchantments.object2IntEntrySet(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    public int size() { return enchantments.size(); }

    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Object2IntOpenHashMap<Holder<Enchantment>> m = new Object2IntOpenHashMap<>(enchantments);
        m.put(enchantment, level);
        return new ItemEnchantments(m);
    }
}
