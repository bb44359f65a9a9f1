// Stand-in for Minecraft's built-in registries (and, in this host, the data-driven ones too).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>(Registries.ITEM, "minecraft:air"));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>(Registries.BLOCK, "minecraft:air"));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>(Registries.ENTITY_TYPE, "minecraft:pig"));
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final MappedRegistry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    /**
     * Kept here as built-in, so one set serves every world, where Minecraft loads enchantments and
     * damage types per world from data packs.
     */
    public static final MappedRegistry<Enchantment> ENCHANTMENT = add(new MappedRegistry<>(Registries.ENCHANTMENT));
    public static final MappedRegistry<DamageType> DAMAGE_TYPE = add(new MappedRegistry<>(Registries.DAMAGE_TYPE));
    public static final MappedRegistry<LootItemFunctionType<?>> LOOT_FUNCTION_TYPE = add(new MappedRegistry<>(Registries.LOOT_FUNCTION_TYPE));
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));

    private BuiltInRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends Registry<?>> R add(R registry) {
        REGISTRY.register((ResourceKey) registry.key(), registry);
        return registry;
    }
}
