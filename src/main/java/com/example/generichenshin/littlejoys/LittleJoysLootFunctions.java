/*
 * Registers this addon's loot function type through a NeoForge DeferredRegister; register must be
 * given the mod event bus before SPAWN_RIDER_MOB can resolve.
 */
package com.example.generichenshin.littlejoys;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Loot function types of the LittleJoys link ("generic_henshin_littlejoys:spawn_rider_mob"). */
public final class LittleJoysLootFunctions {
    /**
     * Entries are queued here and created only when the registry event fires on the mod bus.
     */
    private static final DeferredRegister<LootItemFunctionType<?>> FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, LittleJoysAddonMod.MOD_ID);

    /**
     * Deserialization uses SpawnRiderMobFunction.CODEC; the holder is bound only after
     * registration.
     */
    public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<SpawnRiderMobFunction>> SPAWN_RIDER_MOB =
            FUNCTIONS.register("spawn_rider_mob", () -> new LootItemFunctionType<>(SpawnRiderMobFunction.CODEC));

    private LittleJoysLootFunctions() {}

    public static void register(IEventBus modEventBus) {
        // Attaches the register to the mod bus; without this call the function type is never
        // registered.
        FUNCTIONS.register(modEventBus);
    }
}
