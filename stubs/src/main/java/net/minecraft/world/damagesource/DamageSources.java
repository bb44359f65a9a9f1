// Stand-in for Minecraft's DamageSources: the common sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    static {
        for (java.lang.reflect.Field f : DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                if (!BuiltInRegistries.DAMAGE_TYPE.containsKey(key.location())) {
                    Registry.register(BuiltInRegistries.DAMAGE_TYPE, key.location(), new DamageType(key.location().getPath()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Holder<DamageType> holder(ResourceKey<DamageType> key) { return BuiltInRegistries.DAMAGE_TYPE.getHolderOrThrow(key); }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource explosion(Entity direct, Entity causing) {
        // Only a player as causing entity gives player_explosion here, while the game uses it
        // whenever both entities are present.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
