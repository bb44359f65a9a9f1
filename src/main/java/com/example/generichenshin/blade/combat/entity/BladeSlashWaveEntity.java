/*
 * Slash wave entity whose stats all come from an integer tier, while the base class handles
 * movement, hitting and the arc particles. Range is fixed at 6. Half-width, damage, particle
 * colour and particle size grow with tier, and a tier 0 wave is blue while any other tier is gold.
 */
package com.example.generichenshin.blade.combat.entity;

import com.example.generichenshin.vfx.SlashWaveEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** 剑斩击波：推进 6 格；tier 0 蓝色、伤害 15、半宽 1.5；tier 1 金色、伤害 20、半宽 2。 */
public class BladeSlashWaveEntity extends SlashWaveEntity {
    private static final Vector3f BLUE = new Vector3f(0.25f, 0.55f, 1.0f);
    private static final Vector3f GOLD = new Vector3f(1.0f, 0.82f, 0.2f);
    /**
     * Only the server-side constructor sets tier; the registry constructor leaves it at 0, and it
     * is neither saved nor synced.
     */
    private int tier;

    public BladeSlashWaveEntity(EntityType<BladeSlashWaveEntity> type, Level level) {
        super(type, level);
    }

    public BladeSlashWaveEntity(EntityType<BladeSlashWaveEntity> type, Level level, ServerPlayer owner, Vec3 direction, int tier) {
        super(type, level, owner, direction);
        this.tier = tier;
    }

    public static EntityType<BladeSlashWaveEntity> createType() {
        // noSave keeps waves out of saved chunks, so an unloaded wave is gone. Clients track it
        // within 4 chunks and get position updates every tick.
        return EntityType.Builder.<BladeSlashWaveEntity>of(BladeSlashWaveEntity::new, MobCategory.MISC)
                .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(1).noSave().build("blade_slash_wave");
    }

    @Override
    protected double range() {
        return 6.0;
    }

    @Override
    protected double halfWidth() {
        // Tier 0 gives 1.5 and tier 1 gives 2.0; tier is not capped, so tier 2 would give 2.5.
        return 1.5 + 0.5 * tier;
    }

    @Override
    protected float damage() {
        // Tier 0 deals 15 and tier 1 deals 20.
        return 15.0F + 5.0F * tier;
    }

    @Override
    protected void showParticles(ServerLevel level) {
        // Tier 0 uses blue dust at size 1.0; tier 1 uses gold at 1.5.
        arc(level, new DustParticleOptions(tier == 0 ? BLUE : GOLD, 1.0F + 0.5F * tier));
    }
}
