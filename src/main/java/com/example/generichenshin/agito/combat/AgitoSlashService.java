/*
 * Handles an empty swing on the server. The player must be transformed as the Agito rider and hold
 * one of four listed weapons from the kamenridercraft namespace. A swing during cooldown is
 * dropped before energy is spent. Only after energy is taken does the cooldown start, and then a
 * tier 1 blade slash wave is spawned along the look direction.
 */
package com.example.generichenshin.agito.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.RiderKick;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * 亚极陀空挥斩击：亚极陀形态手持亚极陀武器空挥时，消耗 75 能量、冷却 600 tick，
 * 发出金色斩击波（与剑的高阶斩击波相同）。
 */
public final class AgitoSlashService {
    private static final int ENERGY_COST = 75;
    private static final int COOLDOWN_TICKS = 600;
    private static final Set<String> WEAPONS = Set.of("storm_halberd", "flame_saber", "shining_caliber", "shining_caliber_summoned");
    /**
     * Per-player absolute game time at which the cooldown ends.
     */
    private static final Map<UUID, Long> CD = new ConcurrentHashMap<>();

    private AgitoSlashService() {}

    public static void handleEmptySlash(ServerPlayer player) {
        if (!isAgitoForm(player) || !isAgitoWeapon(player.getMainHandItem())) return;
        // 冷却中不扣能量；扣能量成功后才进入冷却。
        long now = player.serverLevel().getGameTime();
        Long until = CD.get(player.getUUID());
        // Example: a slash at game time 1000 stores 1600, so a swing at 1599 is ignored and one at
        // 1600 is allowed.
        if (until != null && now < until) return;
        // A false result means the energy was not taken; no cooldown is set, so the player can try
        // again at once.
        if (!AbilityMeterService.consume(player, ENERGY_COST, "AgitoSlash", "slash")) return;
        CD.put(player.getUUID(), now + COOLDOWN_TICKS);
        GenericHenshinMod.LOGGER.info("AgitoSlash: slash triggered by {}", player.getName().getString());
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.8f);
        // Tier 1 gives the gold wave: damage 20 and half-width 2.0, as BladeSlashWaveEntity
        // computes them.
        level.addFreshEntity(new BladeSlashWaveEntity(GenericHenshinMod.BLADE_SLASH_WAVE.get(), level, player, player.getLookAngle(), 1));
    }

    private static boolean isAgitoForm(ServerPlayer player) {
        // ensureInit runs first so the compatibility lookups are ready before the transform and
        // rider checks.
        return KrcCompat.ensureInit() && KrcCompat.isTransformed(player) && RiderKick.isRider(player, "agito");
    }

    private static boolean isAgitoWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Both the namespace and the path must match, so an item with the same path from another
        // namespace is rejected.
        return "kamenridercraft".equals(id.getNamespace()) && WEAPONS.contains(id.getPath());
    }
}
